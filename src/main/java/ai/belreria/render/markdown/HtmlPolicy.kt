package ai.belreria.render.markdown

/** What the parser keeps of raw HTML, which the reader shows as source rather than rendering. */
object HtmlPolicy {
    private val comment = Regex("""<!--[\s\S]*?-->""")
    private val tag = Regex("""</?[A-Za-z][^>]*>""")
    private val lineBreak = Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE)

    /** A block of only comments and tags (e.g. `<!-- toc -->`, `<div align="center">`) says nothing to read. */
    fun isNoise(raw: String): Boolean = raw.replace(comment, "").replace(tag, "").isBlank()

    /** Inline HTML is dropped, except `<br>`, which is the hard break it asks for. */
    fun inlineBreak(literal: String): Inline? = if (lineBreak.matches(literal.trim())) Inline.HardBreak else null
}
