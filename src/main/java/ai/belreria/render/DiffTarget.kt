package ai.belreria.render

import ai.belreria.render.diff.DiffEngine

/** A parsed file diff together with the path it belongs to. */
data class DiffTarget(val path: String, val diff: DiffEngine.FileDiff)
