/*
 * Turns plain text spans containing $...$ math or [[wiki]] links into Math and WikiLink nodes.
 * apply rebuilds container nodes recursively and passes each Text to expand. expand scans left to
 * right and takes whichever pattern matches earliest.
 */
package ai.belreria.render.markdown

object InlineExtensions {
    // $...$ not glued to letters, digits or another $, without inner padding spaces
    private val inlineMath = Regex("""(?<![\\\p{L}\p{N}$])\$(?!\s)((?:[^$\n\\]|\\.)+?)(?<![\s\\])\$(?![\p{L}\p{N}$])""")
    // [[target]] or [[target|label]]
    private val wikiLink = Regex("""\[\[([^\]\n|]+?)(?:\|([^\]\n]+?))?]]""")

    fun apply(inlines: List<Inline>): List<Inline> = inlines.flatMap { inline ->
        when (inline) {
            is Inline.Text -> expand(inline.text)
            is Inline.Emphasis -> listOf(Inline.Emphasis(apply(inline.children)))
            is Inline.Strong -> listOf(Inline.Strong(apply(inline.children)))
            is Inline.Strike -> listOf(Inline.Strike(apply(inline.children)))
            is Inline.Link -> listOf(Inline.Link(inline.destination, apply(inline.children)))
            else -> listOf(inline)
        }
    }

    private fun expand(text: String): List<Inline> {
        // Text without $ or [[ cannot match either pattern, so no regex runs.
        if (!text.contains('$') && !text.contains("[[")) return listOf(Inline.Text(text))
        val out = mutableListOf<Inline>()
        var from = 0
        while (from <= text.length) {
            val math = inlineMath.find(text, from)
            val wiki = wikiLink.find(text, from)
            // If both patterns match at the same offset, minByOrNull keeps the first one listed,
            // so math wins the tie.
            val next = listOfNotNull(math, wiki).minByOrNull { it.range.first } ?: break
            if (next.range.first > from) out += Inline.Text(text.substring(from, next.range.first))
            // An empty label group, as in [[Page]], falls back to the trimmed target.
            if (next === math) out += Inline.Math(next.groupValues[1].trim())
            else out += Inline.WikiLink(
                target = next.groupValues[1].trim(),
                label = next.groupValues[2].trim().ifEmpty { next.groupValues[1].trim() },
            )
            // Resuming past the match stops it from being found again. For example, a match
            // spanning 3..7 resumes at 8.
            from = next.range.last + 1
        }
        if (from < text.length) out += Inline.Text(text.substring(from))
        return out.ifEmpty { listOf(Inline.Text(text)) }
    }
}
