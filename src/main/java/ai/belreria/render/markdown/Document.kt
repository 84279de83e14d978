package ai.belreria.render.markdown

/**
 * A parsed Markdown file: the top-level [blocks], every heading in reading order (also those nested
 * in quotes and lists) as the [outline], and the YAML front matter as key to values.
 */
data class Document(
    val blocks: List<Block>,
    val outline: List<Block.Heading>,
    val frontMatter: Map<String, List<String>>,
)
