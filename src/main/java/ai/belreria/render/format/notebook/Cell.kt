package ai.belreria.render.format.notebook

/** One notebook cell: markdown/raw have source only; code adds an execution count and outputs. */
sealed interface Cell {
    val index: Int
    val source: String

    data class Markdown(override val index: Int, override val source: String) : Cell
    data class Raw(override val index: Int, override val source: String) : Cell
    data class Code(
        override val index: Int,
        override val source: String,
        val executionCount: Int?,
        val outputs: List<Output>,
    ) : Cell
}
