/*
 * Defines the closed set of block node types for the Markdown content model. Because Block is
 * sealed, a when over it can be checked for every case at compile time. Quote, Callout and
 * FootnoteDefinition hold child blocks in their children lists, so blocks form a tree.
 */
package ai.belreria.render.markdown

/**
 * Block-level nodes of the Markdown content model. Each block carries an [id]; inline content is
 * modeled by [Inline].
 */
sealed interface Block {
    /**
     * This is part of each data class's equals and hashCode, so two blocks with identical content
     * but different ids compare unequal.
     */
    val id: Int

    data class Paragraph(override val id: Int, val inlines: List<Inline>) : Block

    data class Heading(
        override val id: Int,
        val level: Int,
        val inlines: List<Inline>,
        val plainText: String,
        val anchor: String,
    ) : Block

    data class Quote(override val id: Int, val children: List<Block>) : Block

    data class Callout(override val id: Int, val kind: CalloutKind, val title: String, val children: List<Block>) : Block

    /**
     * Both start and tight are stored for ordered and unordered lists alike; nothing in this type
     * ties start to ordered being true.
     */
    data class ListBlock(
        override val id: Int,
        val ordered: Boolean,
        val start: Int,
        val tight: Boolean,
        val items: List<ListEntry>,
    ) : Block

    data class CodeBlock(override val id: Int, val code: String, val language: String?) : Block

    data class Diagram(override val id: Int, val source: String) : Block

    data class Math(override val id: Int, val tex: String) : Block

    data class RawHtml(override val id: Int, val raw: String) : Block

    data class Table(override val id: Int, val header: List<Cell>, val rows: List<List<Cell>>) : Block

    data class FootnoteDefinition(
        override val id: Int,
        val label: String,
        val index: Int,
        val children: List<Block>,
    ) : Block

    data class Rule(override val id: Int) : Block

    data class ImageBlock(override val id: Int, val destination: String, val alt: String) : Block
}
