package ai.belreria.render.ui

import ai.belreria.render.markdown.Block

/** A heading entry in the in-document outline panel. */
data class OutlineEntry(
    val heading: Block.Heading,
    val blockIndex: Int,
)
