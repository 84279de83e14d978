/*
 * Holds a header and ragged data rows that are read by column index.
 */
package ai.belreria.render.format.data

/** 二维表模型：表头行 + 数据行，缺失的列按空串读取。 */
class CsvTable(
    val header: List<String>,
    val rows: List<List<String>>,
    val delimiter: Char,
) {
    /**
     * The widest of the header and all rows, e.g. a header of 3 and a longest row of 5 give 5.
     */
    val columnCount: Int = maxOf(header.size, rows.maxOfOrNull { it.size } ?: 0)

    fun cell(row: List<String>, column: Int): String = if (column >= 0 && column < row.size) row[column] else ""
}
