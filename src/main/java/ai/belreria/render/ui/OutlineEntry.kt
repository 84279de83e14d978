package ai.belreria.render.ui

import ai.belreria.render.markdown.Block

/**
 * A heading entry in the in-document outline panel. [breadcrumb] holds the plain titles of the
 * headings it sits under, outermost first, ending with its own.
 */
data class OutlineEntry(
    val heading: Block.Heading,
    val blockIndex: Int,
    val breadcrumb: List<String>,
)
