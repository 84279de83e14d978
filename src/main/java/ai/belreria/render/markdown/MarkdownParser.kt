/*
 * Turns a markdown string into a Document holding converted blocks, a heading outline and
 * front-matter data. The source goes through MathPreprocessor.rewrite, then a commonmark parser,
 * then a recursive walk in which toBlock maps each block node and rawInlinesOf maps the inline
 * nodes beneath it. A fresh Ctx is made on each parse call and shared by the whole walk, so block
 * ids, heading anchors and footnote numbers depend on visit order and restart with every document.
 * The outline is built after conversion by flattening the finished block tree and keeping only
 * headings.
 */
package ai.belreria.render.markdown

import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.footnotes.FootnoteDefinition
import org.commonmark.ext.footnotes.FootnoteReference
import org.commonmark.ext.footnotes.FootnotesExtension
import org.commonmark.ext.front.matter.YamlFrontMatterExtension
import org.commonmark.ext.front.matter.YamlFrontMatterVisitor
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableBody
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.task.list.items.TaskListItemMarker
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/**
 * Parses markdown into a [Document] AST.
 *
 * commonmark-java handles the CommonMark core (blocks, emphasis, links, lists,
 * fenced code). Extensions add pipe tables, strikethrough, autolinks,
 * task-list markers, YAML front matter and footnotes.
 *
 * Block ids are assigned in traversal order. Duplicate heading slugs get a
 * numeric suffix.
 */
object MarkdownParser {

    /**
     * Every parse call shares these extensions and the parser built from them, since the object
     * holds them for its whole lifetime.
     */
    private val extensions = listOf(
        TablesExtension.create(),
        StrikethroughExtension.create(),
        AutolinkExtension.create(),
        TaskListItemsExtension.create(),
        YamlFrontMatterExtension.create(),
        FootnotesExtension.create(),
    )
    private val parser: Parser = Parser.builder().extensions(extensions).build()

    fun parse(source: String): Document {
        // The parser only ever sees the rewritten text, not the original source.
        val rewritten = MathPreprocessor.rewrite(source)
        val root = parser.parse(rewritten)
        // Front matter is read by a separate visitor pass over the same tree before conversion
        // starts.
        val fmVisitor = YamlFrontMatterVisitor()
        root.accept(fmVisitor)
        // New per call, so ids start at 0 and a heading slug seen in an earlier document is not
        // counted as a duplicate.
        val ctx = Ctx(
            ids = IdGen(),
            anchors = AnchorRegistry(),
            notes = FootnoteNumbering(),
        )
        val blocks = root.convertChildren(ctx)
        // The outline reaches headings nested in quotes, callouts and list items, but not those
        // inside footnote definitions or tables.
        val outline = blocks.flatten()
            .filterIsInstance<Block.Heading>()
        return Document(
            blocks = blocks,
            outline = outline,
            frontMatter = fmVisitor.data,
        )
    }

    private class IdGen {
        private var counter = 0
        /**
         * Post-increment, so the first id is 0. Each caller takes its id before converting any
         * children, so a parent's id is lower than its descendants' ids.
         */
        fun next(): Int = counter++
    }

    private class FootnoteNumbering {
        private val order = LinkedHashMap<String, Int>()

        /**
         * The first label asked for gets 1 and each new label gets the next number. References and
         * definitions share this map, so with references to "b" and then "a", b is 1 and a is 2
         * wherever either label appears.
         */
        fun indexOf(label: String): Int = order.getOrPut(label) { order.size + 1 }
    }

    private class AnchorRegistry {
        private val seen = mutableMapOf<String, Int>()

        fun slug(text: String): String {
            // The filter keeps letters, digits, whitespace, underscores and hyphens. For example,
            // "Hello, World!" becomes "hello world" and then "hello-world". Text with nothing left
            // after filtering falls back to "section".
            val base = text
                .lowercase()
                .replace(Regex("""[^\p{L}\p{N}\s_-]"""), "")
                .trim()
                .replace(Regex("""\s+"""), "-")
                .ifEmpty { "section" }
            // The count is checked before it is bumped, so the first "hello-world" stays bare, the
            // second becomes "hello-world-1" and the third "hello-world-2".
            val count = seen.getOrDefault(base, 0)
            seen[base] = count + 1
            return if (count == 0) base else "$base-$count"
        }
    }

    private class Ctx(
        val ids: IdGen,
        val anchors: AnchorRegistry,
        val notes: FootnoteNumbering,
    )

    /** Outline entries from nested blocks (headings can live inside quotes). */
    private fun List<Block>.flatten(): List<Block> = flatMap { block ->
        when (block) {
            is Block.Quote -> listOf(block) + block.children.flatten()
            is Block.Callout -> listOf(block) + block.children.flatten()
            is Block.ListBlock -> listOf(block) + block.items.flatMap { it.children.flatten() }
            else -> listOf(block)
        }
    }

    // ---------- tree conversion ----------

    private fun Node.convertChildren(ctx: Ctx): List<Block> {
        val out = mutableListOf<Block>()
        var child = firstChild
        while (child != null) {
            // A child that converts to null, such as an empty paragraph or noise HTML, is skipped,
            // so the output can be shorter than the node's child list.
            child.toBlock(ctx)?.let(out::add)
            child = child.next
        }
        return out
    }

    private fun Node.toBlock(ctx: Ctx): Block? = when (this) {
        is Heading -> {
            // The slug is built from the plain text of the converted inlines, not from the raw
            // markdown, so emphasis and code markers never reach the anchor.
            val inlines = this.inlinesOf(ctx)
            val plain = plainTextOf(inlines)
            Block.Heading(
                id = ctx.ids.next(),
                level = level,
                inlines = inlines,
                plainText = plain,
                anchor = ctx.anchors.slug(plain),
            )
        }

        is Paragraph -> {
            val inlines = this.inlinesOf(ctx)
            // A line that is only an image promotes to a block-level figure.
            val sole = inlines.singleOrNull() as? Inline.Image
            // Inlines can be empty, for example when every HtmlInline was dropped, and in that
            // case the paragraph disappears entirely.
            when {
                sole != null -> Block.ImageBlock(ctx.ids.next(), sole.destination, sole.alt)
                inlines.isNotEmpty() -> Block.Paragraph(ctx.ids.next(), inlines)
                else -> null
            }
        }

        is FencedCodeBlock -> {
            // The language is the first word of the fence info string.
            val lang = info?.trim()?.substringBefore(' ')?.takeIf { it.isNotEmpty() }
            // Trailing newlines are removed from the body. The language keeps its original case
            // for CodeBlock, but the match is case-insensitive, so "MathBlock" still becomes Math.
            val body = literal.trimEnd('\n')
            when (lang?.lowercase()) {
                "mathblock" -> Block.Math(ctx.ids.next(), body)
                "mermaid" -> Block.Diagram(ctx.ids.next(), body)
                else -> Block.CodeBlock(ctx.ids.next(), body, lang)
            }
        }

        is IndentedCodeBlock -> Block.CodeBlock(ctx.ids.next(), literal.trimEnd('\n'), null)

        is BlockQuote -> {
            // Arguments are evaluated left to right, so the quote takes its id before its children
            // take theirs.
            val quote = Block.Quote(ctx.ids.next(), this.convertChildren(ctx))
            // When Callouts.from returns null, the plain quote is kept.
            Callouts.from(quote) ?: quote
        }

        is BulletList -> Block.ListBlock(
            id = ctx.ids.next(),
            ordered = false,
            start = 1,
            tight = isTight,
            items = this.listItems(ctx),
        )

        is OrderedList -> Block.ListBlock(
            id = ctx.ids.next(),
            ordered = true,
            start = markerStartNumber ?: 1,
            tight = isTight,
            items = this.listItems(ctx),
        )

        is ThematicBreak -> Block.Rule(ctx.ids.next())

        is TableBlock -> this.toTable(ctx)

        is FootnoteDefinition -> Block.FootnoteDefinition(
            id = ctx.ids.next(),
            label = label,
            index = ctx.notes.indexOf(label),
            children = this.convertChildren(ctx),
        )

        is HtmlBlock -> {
            val raw = literal.trim()
            // Raw HTML is trimmed before the noise check. A noise block yields null and consumes
            // no id.
            if (HtmlPolicy.isNoise(raw)) null else Block.RawHtml(ctx.ids.next(), raw)
        }

        else -> this.convertChildren(ctx).firstOrNull()
    }

    private fun Node.listItems(ctx: Ctx): List<ListEntry> {
        val items = mutableListOf<ListEntry>()
        var item = firstChild
        while (item != null) {
            // Non-ListItem children are stepped over without producing an entry.
            if (item is ListItem) {
                items += ListEntry(
                    checked = item.taskState(),
                    children = item.convertChildren(ctx),
                )
            }
            item = item.next
        }
        return items
    }

    /**
     * The task marker is either the item's first child or the first child of that child, typically
     * a paragraph. A null result means the item is not a task item.
     */
    private fun ListItem.taskState(): Boolean? {
        val first = firstChild ?: return null
        return when (first) {
            is TaskListItemMarker -> first.isChecked
            else -> {
                val inner = first.firstChild
                when (inner) {
                    is TaskListItemMarker -> inner.isChecked
                    else -> null
                }
            }
        }
    }

    private fun TableBlock.toTable(ctx: Ctx): Block.Table {
        val header = mutableListOf<Cell>()
        val rows = mutableListOf<List<Cell>>()
        // Rows are collected from every section in order. Head rows feed the header, and all other
        // sections feed the body rows.
        var section = firstChild
        while (section != null) {
            var rowNode = section.firstChild
            while (rowNode != null) {
                if (rowNode is TableRow) {
                    val cells = mutableListOf<Cell>()
                    var cellNode = rowNode.firstChild
                    while (cellNode != null) {
                        if (cellNode is TableCell) {
                            cells += Cell(
                                inlines = cellNode.inlinesOf(ctx),
                                align = cellNode.alignment.toCellAlign(),
                            )
                        }
                        cellNode = cellNode.next
                    }
                    // With more than one head row, their cells are concatenated into a single
                    // header list. Rows are kept with whatever cell count they have.
                    when (section) {
                        is TableHead -> header += cells
                        is TableBody -> rows += cells
                        else -> rows += cells
                    }
                }
                rowNode = rowNode.next
            }
            section = section.next
        }
        return Block.Table(ctx.ids.next(), header, rows)
    }

    /**
     * Both LEFT and a missing alignment map to Start.
     */
    private fun TableCell.Alignment?.toCellAlign(): CellAlign = when (this) {
        TableCell.Alignment.CENTER -> CellAlign.Center
        TableCell.Alignment.RIGHT -> CellAlign.End
        else -> CellAlign.Start
    }

    // ---------- inline conversion ----------

    private fun Node.inlinesOf(ctx: Ctx): List<Inline> =
        InlineExtensions.apply(rawInlinesOf(ctx))

    /**
     * Nested inline lists are built here directly. Only the top-level list from inlinesOf goes
     * through InlineExtensions.apply.
     */
    private fun Node.rawInlinesOf(ctx: Ctx): List<Inline> {
        val out = mutableListOf<Inline>()
        var child = firstChild
        while (child != null) {
            // Unknown inline nodes are flattened in place by splicing in their children's inlines.
            // An image's alt text is the plain text of its children.
            when (child) {
                is Text -> out += Inline.Text(child.literal)
                is Code -> out += Inline.Code(child.literal)
                is Emphasis -> out += Inline.Emphasis(child.rawInlinesOf(ctx))
                is StrongEmphasis -> out += Inline.Strong(child.rawInlinesOf(ctx))
                is Strikethrough -> out += Inline.Strike(child.rawInlinesOf(ctx))
                is Link -> out += Inline.Link(child.destination, child.rawInlinesOf(ctx))
                is Image -> out += Inline.Image(child.destination, plainTextOf(child.rawInlinesOf(ctx)))
                is HardLineBreak -> out += Inline.HardBreak
                is SoftLineBreak -> out += Inline.SoftBreak
                is FootnoteReference -> out += Inline.FootnoteRef(
                    label = child.label,
                    index = ctx.notes.indexOf(child.label),
                )
                is HtmlInline -> HtmlPolicy.inlineBreak(child.literal)?.let(out::add)
                is TaskListItemMarker -> Unit // read by taskState for the list entry
                else -> out += child.rawInlinesOf(ctx)
            }
            child = child.next
        }
        return out
    }

    /** Plain text of an inline subtree, used for heading slugs and alt text. */
    fun plainTextOf(inlines: List<Inline>): String = buildString { inlines.appendPlainText(this) }.trim()

    private fun List<Inline>.appendPlainText(builder: StringBuilder) {
        // Link destinations are ignored and only the link text is kept. A footnote reference
        // prints as its number, so "note[^x]" with x numbered 2 yields "note[2]".
        for (inline in this) when (inline) {
            is Inline.Text -> builder.append(inline.text)
            is Inline.Code -> builder.append(inline.text)
            is Inline.Emphasis -> inline.children.appendPlainText(builder)
            is Inline.Strong -> inline.children.appendPlainText(builder)
            is Inline.Strike -> inline.children.appendPlainText(builder)
            is Inline.Link -> inline.children.appendPlainText(builder)
            is Inline.Image -> builder.append(inline.alt)
            is Inline.Math -> builder.append(inline.tex)
            is Inline.WikiLink -> builder.append(inline.label)
            is Inline.FootnoteRef -> builder.append('[').append(inline.index).append(']')
            // Breaks become single spaces, so a heading split across lines still reads as one line
            // of text. The trim in plainTextOf removes any leading or trailing space.
            Inline.HardBreak, Inline.SoftBreak -> builder.append(' ')
        }
    }
}
