package ai.belreria.render.markdown

/** One table cell: its inline content and the alignment its column declares. */
data class Cell(val inlines: List<Inline>, val align: CellAlign)

/** Column alignment from the table's delimiter row; `---` without colons is [Start]. */
enum class CellAlign { Start, Center, End }
