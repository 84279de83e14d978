package ai.belreria.render.markdown

/**
 * Rewrites TeX in Markdown source before commonmark sees it. A `$$ … $$` display block becomes a
 * fenced block with info `mathblock` (the parser's [Block.Math]); inside inline `$ … $` every ASCII
 * punctuation mark is backslash-escaped, so commonmark hands the TeX back verbatim as text (no
 * emphasis from `*` or `_`, no lost `\\`) and [InlineExtensions] turns it into [Inline.Math].
 * Code fences, code spans and the front matter are left alone.
 */
object MathPreprocessor {
    private val fence = Regex("""^\s{0,3}(`{3,}|~{3,})""")
    private val display = Regex("""^([\s>]*)\$\$(.*)$""")
    // A code span (kept as is) or inline math with the same bounds as InlineExtensions.
    private val span = Regex("""(`+)[\s\S]*?\1|(?<![\\\p{L}\p{N}$])\$(?!\s)((?:[^$\n\\]|\\.)+?)(?<![\s\\])\$(?![\p{L}\p{N}$])""")
    private val punctuation = Regex("""[!-/:-@\[-`{-~]""")

    fun rewrite(source: String): String {
        val lines = source.lines()
        val out = ArrayList<String>(lines.size)
        var i = 0
        // YAML front matter runs from a first line `---` to the next `---` or `...`.
        if (lines.firstOrNull()?.trimEnd() == "---") {
            val end = (1 until lines.size).firstOrNull { lines[it].trimEnd() == "---" || lines[it].trimEnd() == "..." }
            if (end != null) while (i <= end) out += lines[i++]
        }
        var openFence: String? = null
        while (i < lines.size) {
            val line = lines[i++]
            val fenceMark = fence.find(line)?.groupValues?.get(1)
            when {
                openFence != null -> {
                    // A fence closes on the same character, at least as long as the one that opened it.
                    if (fenceMark != null && fenceMark[0] == openFence[0] && fenceMark.length >= openFence.length) openFence = null
                    out += line
                }
                fenceMark != null -> { openFence = fenceMark; out += line }
                display.matches(line) -> {
                    val (prefix, after) = display.find(line)!!.destructured
                    // The closing `$$` may stand on the opening line or a later one; with none the line stays text.
                    val close = if (after.contains("$$")) i - 1 else (i until lines.size).firstOrNull { lines[it].contains("$$") }
                    if (close == null) { out += line; continue }
                    val text = (listOf(after) + lines.subList(i, close + 1).map { it.removePrefix(prefix) }).joinToString("\n")
                    i = close + 1
                    out += "$prefix```mathblock"
                    text.substringBefore("$$").trim().lines().forEach { out += prefix + it }
                    out += "$prefix```"
                    text.substringAfter("$$").trim().takeIf { it.isNotEmpty() }?.let { out += prefix + it }
                }
                else -> out += line.replace(span) { m ->
                    if (m.groupValues[1].isNotEmpty()) m.value
                    else "$" + m.groupValues[2].replace(punctuation) { "\\" + it.value } + "$"
                }
            }
        }
        return out.joinToString("\n")
    }
}
