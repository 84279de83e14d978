package ai.belreria.render.markdown

/**
 * Turns GitHub alert quotes (`> [!NOTE]`, `> [!TIP] Title`, …) into [Block.Callout]s. The marker
 * must open the quote's first paragraph; the rest of that line is the title (the kind's name when
 * empty), and the lines after it stay as the callout's first paragraph.
 */
object Callouts {
    private val marker = Regex("""^\s*\[!(\w+)]\s*(.*)$""")

    fun from(quote: Block.Quote): Block.Callout? {
        val first = quote.children.firstOrNull() as? Block.Paragraph ?: return null
        val head = first.inlines.firstOrNull() as? Inline.Text ?: return null
        val match = marker.find(head.text) ?: return null
        val kind = CalloutKind.entries.firstOrNull { it.name.equals(match.groupValues[1], ignoreCase = true) }
            ?: return null
        // The title runs to the first line break; inlines after it are the body's first paragraph.
        val breakAt = first.inlines.indexOfFirst { it == Inline.SoftBreak || it == Inline.HardBreak }
        val titleInlines = listOf(Inline.Text(match.groupValues[2])) +
            first.inlines.subList(1, if (breakAt < 0) first.inlines.size else breakAt)
        val title = MarkdownParser.plainTextOf(titleInlines)
            .ifEmpty { kind.name.lowercase().replaceFirstChar { it.uppercase() } }
        val rest = if (breakAt < 0) emptyList() else first.inlines.drop(breakAt + 1)
        val children = (if (rest.isEmpty()) emptyList() else listOf(first.copy(inlines = rest))) + quote.children.drop(1)
        return Block.Callout(quote.id, kind, title, children)
    }
}
