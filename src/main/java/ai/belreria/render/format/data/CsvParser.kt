/*
 * Splits delimited text into records in a single character scan. A field that starts with a double
 * quote is quoted, so delimiters and line breaks inside it stay in the field and a doubled quote
 * becomes one quote. The delimiter is either given or sniffed from the first line. The first kept
 * record becomes the header and the rest become the rows of the returned CsvTable.
 */
package ai.belreria.render.format.data

object CsvParser {

    fun parse(text: String, forcedDelimiter: Char? = null, maxRows: Int = 50_000): CsvTable {
        val delimiter = forcedDelimiter ?: sniffDelimiter(text.lineSequence().firstOrNull().orEmpty())

        val records = ArrayList<List<String>>()
        var field = StringBuilder()
        var record = ArrayList<String>()
        var i = 0
        var inQuotes = false
        var truncatedByRows = false

        fun endField() {
            record.add(field.toString())
            field = StringBuilder()
        }

        fun endRecord() {
            endField()
            // 丢弃完全空白的行（含行尾换行产生的空尾）。
            if (record.size > 1 || record[0].isNotEmpty()) records.add(record)
            record = ArrayList()
            // The header is counted in records, so with maxRows 2 the scan stops once three
            // records exist, which leaves two data rows.
            if (records.size > maxRows) {
                truncatedByRows = true
            }
        }

        while (i < text.length && !truncatedByRows) {
            val c = text[i]
            when {
                inQuotes -> when {
                    c == '"' && i + 1 < text.length && text[i + 1] == '"' -> {
                        field.append('"')
                        i++ // 跳过引号对的第二个 "
                    }
                    c == '"' -> inQuotes = false
                    else -> field.append(c)
                }
                // Only a quote at the very start of a field opens quoting; a quote anywhere else
                // is kept as text.
                c == '"' && field.isEmpty() -> inQuotes = true
                c == delimiter -> endField()
                c == '\r' -> {
                    // CRLF counts as one break, and a lone CR also ends the record.
                    if (i + 1 < text.length && text[i + 1] == '\n') i++
                    endRecord()
                }
                c == '\n' -> endRecord()
                else -> field.append(c)
            }
            i++
        }
        // Ends a last record that has no line break after it.
        if (field.isNotEmpty() || record.isNotEmpty()) endRecord()

        val header = records.firstOrNull().orEmpty()
        return CsvTable(header, records.drop(1), delimiter)
    }

    /** 在首行上数四种分隔符的出现次数（引号内除外），取最多的。 */
    fun sniffDelimiter(firstLine: String): Char =
        listOf(',', '\t', ';', '|').maxBy { candidate ->
            var n = 0
            // Quote state flips at every quote, so delimiters inside quoted text are not counted;
            // on a tie, including an empty line, maxBy keeps the earlier candidate, so ',' wins.
            var inQuotes = false
            for (c in firstLine) {
                if (c == '"') inQuotes = !inQuotes
                else if (c == candidate && !inQuotes) n++
            }
            n
        }
}
