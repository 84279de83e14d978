package ai.belreria.render

import ai.belreria.render.diff.DiffEngine

/** Diffs [head] against [working], treating a missing side as empty. */
internal fun diffFile(head: String?, working: String?, prose: Boolean): DiffEngine.FileDiff =
    DiffEngine.diff(head ?: "", working ?: "", DiffEngine.DiffOptions(proseMode = prose))
