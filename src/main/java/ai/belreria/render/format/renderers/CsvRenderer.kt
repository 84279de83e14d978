/*
 * Shows CSV or TSV text as a scrollable table with sortable columns and find support. The document
 * text is parsed on a background dispatcher through produceState, and nothing is drawn until that
 * parse finishes. The parsed table feeds a chain of remembered values. The sort state yields the
 * displayed row order, that order plus the host's find query yields the matching positions, and
 * the host's active index picks one of them to scroll to and highlight. Header and body rows share
 * one horizontal scroll state and one list of column widths so their columns stay aligned.
 */
package ai.belreria.render.format.renderers

import ai.belreria.render.format.DocumentRenderer
import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.Payload
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererHost
import ai.belreria.render.format.data.CsvParser
import ai.belreria.render.format.data.CsvTable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Parses [text] off the main thread; `.tsv` files are split on tabs, others sniff their delimiter. */
internal suspend fun csvTable(text: String, doc: OpenDocument): CsvTable = withContext(Dispatchers.Default) {
    // The extension check is exact and case-sensitive, so only a lowercase "tsv" forces a tab
    // delimiter; every other file passes null to the parser.
    CsvParser.parse(text, if (doc.meta.extension == "tsv") '\t' else null)
}

/**
 * CSV/TSV table viewer:
 *  - header row with a row-number column
 *  - click-to-sort columns (asc -> desc -> original order)
 *  - find highlights and scrolls to matching rows
 */
object CsvRenderer : DocumentRenderer {

    override val id: String = "csv"

    override val payloadKind: PayloadKind = PayloadKind.TEXT

    override val supportsFind: Boolean = true

    /**
     * An extension match scores 105, which ranks above a MIME-only match at 85; a file matching
     * neither scores 0.
     */
    override fun score(meta: FileMeta): Int = when {
        meta.extension in setOf("csv", "tsv") -> 105
        meta.mime in setOf("text/csv", "text/tab-separated-values") -> 85
        else -> 0
    }

    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        val rawText = doc.text()
        // Parse outside of composition so large or malformed CSV doesn't block the first frame.
        val parsed by produceState<CsvTable?>(initialValue = null, rawText) {
            value = csvTable(rawText, doc)
        }
        // While parsing is still running, Render returns early and draws nothing.
        val table = parsed ?: return

        // Both sort states are keyed on table, so a fresh parse resets the view to the file's own
        // row order (column -1, ascending).
        var sortColumn by remember(table) { mutableStateOf(-1) }
        var sortDirection by remember(table) { mutableStateOf(SortDirection.ASC) }

        val sortedRows = remember(table, sortColumn, sortDirection) {
            if (sortColumn < 0) {
                table.rows
            } else {
                // Numeric cells sort by value ahead of textual cells, which sort as strings.
                val (numeric, textual) = table.rows.partition {
                    table.cell(it, sortColumn).toDoubleOrNull() != null
                }
                val byNumber = numeric
                    .sortedBy { table.cell(it, sortColumn).toDoubleOrNull() }
                val byText = textual
                    .sortedBy { table.cell(it, sortColumn) }
                val combined = byNumber + byText
                // For cells "10", "2", "abc", ascending gives 2, 10, abc, and descending reverses
                // the whole list to abc, 10, 2, so text rows come first. sortedBy is stable, so
                // equal cells keep their previous relative order.
                if (sortDirection == SortDirection.ASC) combined else combined.reversed()
            }
        }

        val listState = rememberLazyListState()

        val query = host.find?.query.orEmpty()
        // Holds positions in sortedRows, the displayed order, not positions in the file. Those
        // positions are exactly what animateScrollToItem and the highlight comparison need. An
        // empty query gives no matches.
        val matchingRows = remember(sortedRows, query) {
            if (query.isEmpty()) {
                emptyList()
            } else {
                sortedRows.withIndex()
                    .filter { (_, row) ->
                        row.any { it.contains(query, ignoreCase = true) }
                    }
                    .map { it.index }
            }
        }

        // Report the match count to the host whenever the matches change.
        LaunchedEffect(matchingRows) {
            // Fires each time the match list changes, including a drop to 0 when the query is
            // cleared, but only while the host has an active find.
            if (host.find != null) host.onFindResults(matchingRows.size)
        }

        val activeRow = host.find?.let { find ->
            val count = max(matchingRows.size, 1)
            // Wraps any activeIndex, including negative ones, into range. With 3 matches, index -1
            // gives ((-1 % 3) + 3) % 3 = 2, the last match, and index 4 gives 1. With no matches
            // the count is forced to 1, so idx is 0 and getOrNull yields null.
            val idx = ((find.activeIndex % count) + count) % count
            matchingRows.getOrNull(idx)
        }

        LaunchedEffect(activeRow) {
            // Runs only when the active row changes, and a null row leaves the scroll position
            // alone.
            activeRow?.let { listState.animateScrollToItem(it) }
        }

        // Column widths from the longest cell in the header and first 200 rows, clamped to 4..40 chars.
        val columnWidths = remember(table) {
            // Samples only the header and the first 200 rows, so a longer cell further down is cut
            // off by the ellipsis instead of widening its column.
            val sample = listOf(table.header) + table.rows.take(200)
            (0 until table.columnCount).map { col ->
                val maxLen = sample.maxOfOrNull { it.getOrNull(col)?.length ?: 0 } ?: 4
                // Each character is budgeted at 8dp plus 24dp of padding. A longest cell of 12
                // characters gives 120dp, 2 characters clamp to 4 for 56dp, and 100 clamp to 40
                // for 344dp.
                val clamped = maxLen.coerceIn(4, 40)
                (clamped * 8 + 24).dp
            }
        }

        // This single state is attached to the header row and to every body row, so scrolling any
        // one of them moves all of them together.
        val horizontalScroll = rememberScrollState()

        Column(modifier = modifier.fillMaxSize()) {
            // Stats strip
            Text(
                "${sortedRows.size} rows × ${table.columnCount} columns" +
                    if ((doc.payload as? Payload.Text)?.truncated == true) " · truncated" else "",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Header row + body share the same horizontal scroll so columns line up.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .horizontalScroll(horizontalScroll),
                verticalAlignment = Alignment.Top,
            ) {
                // "#" column
                RowNumberCell("#", isHeader = true)
                for (col in 0 until table.columnCount) {
                    // A missing header entry gets a 1-based placeholder label, for example "C3"
                    // for the third column.
                    val label = table.header.getOrNull(col) ?: "C${col + 1}"
                    val arrow = when {
                        col != sortColumn -> ""
                        sortDirection == SortDirection.ASC -> " ▲"
                        else -> " ▼"
                    }
                    Text(
                        label + arrow,
                        modifier = Modifier
                            .width(columnWidths[col])
                            .clickable {
                                // Clicking cycles one column through ascending, then descending,
                                // then unsorted. Clicking a different column always restarts at
                                // ascending for that column.
                                when {
                                    col == sortColumn && sortDirection == SortDirection.ASC -> sortDirection = SortDirection.DESC
                                    col == sortColumn && sortDirection != SortDirection.ASC -> { sortColumn = -1 }
                                    else -> { sortColumn = col; sortDirection = SortDirection.ASC }
                                }
                            }
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            HorizontalDivider()

            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
            ) {
                // rowIndex is the position in the sorted list, so the row number, the striping and
                // the active-row check all follow the displayed order, not the file order.
                itemsIndexed(sortedRows) { rowIndex, original ->
                    val isHit = query.isNotEmpty() && original.any { it.contains(query, ignoreCase = true) }
                    val isActive = rowIndex == activeRow
                    val striped = rowIndex % 2 == 0

                    // The checks run in priority order: the active match outranks an ordinary hit,
                    // and a hit outranks the stripe. Even positions are transparent, and odd
                    // positions get a faint tint.
                    val background = when {
                        isActive -> MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                        isHit -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.10f)
                        striped -> Color.Transparent
                        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.18f)
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(background)
                            .horizontalScroll(horizontalScroll),
                        verticalAlignment = Alignment.Top,
                    ) {
                        RowNumberCell("${rowIndex + 1}", isHeader = false)
                        for (col in 0 until table.columnCount) {
                            // Rows shorter than columnCount are padded with blank cells, so every
                            // row fills all columns.
                            val cellText = original.getOrNull(col) ?: ""
                            Text(
                                cellText,
                                modifier = Modifier
                                    .width(columnWidths[col])
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontFamily = FontFamily.Monospace,
                                    fontSize = 12.sp,
                                ),
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Every number cell gets the same fixed 52dp width, so the "#" header and the row numbers line
     * up with the columns beside them. Its vertical padding is 8dp in the header and 6dp in the
     * body, matching the header and body cells.
     */
    @Composable
    private fun RowNumberCell(text: String, isHeader: Boolean) {
        Box(
            modifier = Modifier.width(52.dp).padding(horizontal = 8.dp, vertical = if (isHeader) 8.dp else 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                maxLines = 1,
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }
    }
}
