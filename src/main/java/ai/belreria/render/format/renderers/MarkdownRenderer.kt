package ai.belreria.render.format.renderers

import ai.belreria.render.markdown.Block
import ai.belreria.render.markdown.MarkdownParser

/** File extensions treated as Markdown. */
private val markdownExtensions = setOf("md", "markdown", "mdown", "mkd", "mdx")

/** Plain-text projection of a block. */
private fun plainOf(block: Block): String = when (block) {
    is Block.Heading -> block.plainText
    is Block.Paragraph -> MarkdownParser.plainTextOf(block.inlines)
    is Block.CodeBlock -> block.code
    is Block.Quote -> block.children.joinToString(" ") { plainOf(it) }
    is Block.ListBlock -> block.items.joinToString(" ") { item ->
        item.children.joinToString(" ") { plainOf(it) }
    }
    is Block.Table -> (listOf(block.header) + block.rows).joinToString(" ") { row ->
        row.joinToString(" ") { cell -> MarkdownParser.plainTextOf(cell.inlines) }
    }
    is Block.ImageBlock -> block.alt
    is Block.Rule -> ""
    is Block.RawHtml -> block.raw
    is Block.Math -> block.tex
    is Block.Diagram -> block.source
    is Block.Callout -> block.title + " " + block.children.joinToString(" ") { plainOf(it) }
    is Block.FootnoteDefinition -> block.children.joinToString(" ") { plainOf(it) }
}
