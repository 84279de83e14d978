package ai.belreria.render.markdown

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parser's rules the reader rests on, each group on a small source of its own. */
class MarkdownParserTest {
    private fun blocks(source: String) = MarkdownParser.parse(source).blocks

    @Test
    fun alertQuotesBecomeCalloutsOthersStayQuotes() {
        val (tip, note, unknown, plain) = blocks(
            "> [!TIP] Mind *this*\n> Body line.\n\n> [!note]\n> Only body.\n\n> [!FOO]\n> x\n\n> plain\n",
        )
        tip as Block.Callout
        assertEquals(CalloutKind.TIP to "Mind this", tip.kind to tip.title)
        assertEquals(listOf(Inline.Text("Body line.")), (tip.children.single() as Block.Paragraph).inlines)
        assertEquals(CalloutKind.NOTE to "Note", (note as Block.Callout).kind to note.title)
        assertTrue(unknown is Block.Quote && plain is Block.Quote)
    }

    @Test
    fun footnotesAreNumberedByFirstReference() {
        val (para, second, first) = blocks("B[^b] and A[^a] and B[^b].\n\n[^a]: About a.\n\n[^b]: About b.\n")
        val refs = (para as Block.Paragraph).inlines.filterIsInstance<Inline.FootnoteRef>()
        assertEquals(listOf("b" to 1, "a" to 2, "b" to 1), refs.map { it.label to it.index })
        second as Block.FootnoteDefinition
        assertEquals("a" to 2, second.label to second.index)
        assertEquals(listOf(Inline.Text("About b.")), ((first as Block.FootnoteDefinition).children.single() as Block.Paragraph).inlines)
    }

    @Test
    fun taskItemsAndTables() {
        val (list, table) = blocks("- [x] done\n- [ ] open\n- plain\n\n| L | C | R | D |\n|:--|:-:|--:|---|\n| a | b | c | d |\n")
        assertEquals(listOf(true, false, null), (list as Block.ListBlock).items.map { it.checked })
        table as Block.Table
        assertEquals(listOf(CellAlign.Start, CellAlign.Center, CellAlign.End, CellAlign.Start), table.rows.single().map { it.align })
        assertEquals(listOf("L", "C", "R", "D"), table.header.map { it.inlines.plainText })
    }

    @Test
    fun headingSlugsAndOutline() {
        val doc = MarkdownParser.parse("# What's *new*?\n\n## What's new\n\n> ### Quoted\n\n# !!!\n")
        assertEquals(listOf("whats-new", "whats-new-1", "quoted", "section"), doc.outline.map { it.anchor })
    }

    @Test
    fun frontMatterAndMathRewriting() {
        val doc = MarkdownParser.parse(
            "---\ntitle: Cost \$5 and \$6\ntags:\n  - a\n  - b\n---\n" +
                "Let \$a_1 * b_2 \\\\ c\$ hold, not \$5 or `\$x\$`.\n\n\$\$\n\\frac{a}{b}\n\$\$\n\n```\n\$\$ kept \$\$\n```\n",
        )
        assertEquals(mapOf("title" to listOf("Cost \$5 and \$6"), "tags" to listOf("a", "b")), doc.frontMatter)
        val (para, math, code) = doc.blocks
        assertEquals(
            listOf(Inline.Text("Let "), Inline.Math("a_1 * b_2 \\\\ c"), Inline.Text(" hold, not \$5 or "), Inline.Code("\$x\$"), Inline.Text(".")),
            (para as Block.Paragraph).inlines,
        )
        assertEquals("\\frac{a}{b}", (math as Block.Math).tex)
        assertEquals("\$\$ kept \$\$", (code as Block.CodeBlock).code)
    }

    @Test
    fun htmlNoiseIsDroppedAndBrBreaks() {
        val (para, raw) = blocks("<!-- toc -->\n\n<div align=\"center\"></div>\n\nOne<br>two <b>bold</b>\n\n<div>kept</div>\n")
        assertEquals(
            listOf(Inline.Text("One"), Inline.HardBreak, Inline.Text("two "), Inline.Text("bold")),
            (para as Block.Paragraph).inlines,
        )
        assertEquals("<div>kept</div>", (raw as Block.RawHtml).raw)
    }
}
