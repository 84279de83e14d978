package ai.belreria.render.format.ui

import ai.belreria.render.format.FindRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** A find hit: the [line] index and the character range [start] until [end] within it. */
internal data class LineMatch(val line: Int, val start: Int, val end: Int)

// Case-insensitive, non-overlapping matches per line; stops after 5000 matches.
internal fun findLineMatches(lines: List<String>, query: String): List<LineMatch> {
    // An empty query would match at every position without advancing `from`, so the loop below
    // would never end.
    if (query.isEmpty()) return emptyList()
    val out = ArrayList<LineMatch>()
    lines.forEachIndexed { i, text ->
        var from = 0
        while (true) {
            val at = text.indexOf(query, from, ignoreCase = true)
            if (at < 0) break
            out.add(LineMatch(i, at, at + query.length))
            // Resuming past the match keeps results non-overlapping, e.g. "aa" in "aaaa" matches
            // at 0 and 2 only.
            from = at + query.length
            // Returning at the cap means the total passed to onFindResults never exceeds 5000.
            if (out.size >= 5000) return out
        }
    }
    return out
}

/**
 * Virtualized line-sliced document renderer. The document is only ever handled as
 * [lines], per-line [AnnotatedString]s are produced lazily by [styled] on composition,
 * and only viewport-near lines compose. Jumps to a specific line go through [targetLine].
 */
@Composable
internal fun LineDocumentView(
    lines: List<String>,
    styled: (Int) -> AnnotatedString,
    wrap: Boolean,
    showLineNumbers: Boolean,
    find: FindRequest?,
    onFindResults: (total: Int) -> Unit,
    targetLine: Int?,
    onTargetLineConsumed: () -> Unit,
    listState: LazyListState,
    modifier: Modifier = Modifier,
) {
    // Matches are line-local ranges, computed once per (lines, query).
    val matches = remember(lines, find?.query) { if (find != null) findLineMatches(lines, find.query) else emptyList() }
    LaunchedEffect(matches) { if (find != null) onFindResults(matches.size) }

    // Kotlin's mod is never negative, so activeIndex -1 with 7 matches selects index 6; with no
    // matches it yields getOrNull(0), which is null.
    val activeMatch = find?.let { matches.getOrNull(it.activeIndex.mod(maxOf(matches.size, 1))) }
    // Find navigation scrolls straight to the active match's line.
    LaunchedEffect(activeMatch) {
        // coerceAtLeast(0) keeps the range valid when lines is empty and lastIndex is -1.
        activeMatch?.let { listState.animateScrollToItem(it.line.coerceIn(0, lines.lastIndex.coerceAtLeast(0))) }
    }

    // Target-line jumps land immediately and flash the line for 1.6 s.
    var flashLine by remember { mutableStateOf(-1) }
    LaunchedEffect(targetLine) {
        targetLine?.let { line ->
            val idx = (line - 1).coerceIn(0, lines.lastIndex.coerceAtLeast(0))
            listState.scrollToItem(idx)
            flashLine = idx
            // This runs after the scroll lands and before the flash delay, so the flash timing
            // does not hold up the caller.
            onTargetLineConsumed()
            delay(1600)
            flashLine = -1
        }
    }

    // Matches indexed by line, rebuilt only when matches change.
    val matchesByLine = remember(matches) { matches.groupBy { it.line } }
    // For example, 1234 lines give 4 digits and a 44.dp gutter.
    val gutterDigits = lines.size.toString().length
    val gutterWidth = if (showLineNumbers) (gutterDigits * 8 + 12).dp else 0.dp
    val hScroll = rememberScrollState()
    val matchBg = MaterialTheme.colorScheme.tertiaryContainer
    val activeBg = MaterialTheme.colorScheme.tertiary
    val flashBg = MaterialTheme.colorScheme.primaryContainer

    LazyColumn(modifier = modifier.fillMaxSize(), state = listState) {
        itemsIndexed(lines, key = { i, _ -> i }) { index, _ ->
            // Highlights are painted per composed line, so the work stays bound to the viewport.
            val lineMatches = matchesByLine[index].orEmpty()
            val isFlash = flashLine == index
            // The active-match row wins over the flash colour when both apply to one line.
            val rowBg = when {
                activeMatch?.line == index -> activeBg
                isFlash -> flashBg
                else -> null
            }
            val text = styled(index)
            Row(
                Modifier.fillMaxWidth()
                    .then(if (rowBg != null) Modifier.background(rowBg) else Modifier)
                    .animateItem(),
            ) {
                if (showLineNumbers) Text(
                    (index + 1).toString(),
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.width(gutterWidth).padding(end = 8.dp).alpha(0.5f),
                )
            // Match fills are drawn behind the text from its measured layout; the active
            // match is drawn in white over the accent row. Unwrapped, the box scrolls, so the
            // fills move with the text.
            val textStyle = MaterialTheme.typography.bodySmall
            val measurer = rememberTextMeasurer()
            Box(
                (if (wrap) Modifier.weight(1f) else Modifier.horizontalScroll(hScroll))
                    .then(if (lineMatches.isNotEmpty()) Modifier.drawWithCache {
                        val layout = measurer.measure(
                            text,
                            textStyle.copy(fontFamily = FontFamily.Monospace),
                            softWrap = wrap,
                            constraints = Constraints(maxWidth = size.width.toInt()),
                        )
                        val fills = lineMatches.map { m ->
                            layout.getPathForRange(m.start, m.end) to
                                if (index == activeMatch?.line && m.start == activeMatch?.start) Color.White else matchBg
                        }
                        // Fills are drawn before drawContent so they sit behind the text.
                        onDrawWithContent { fills.forEach { (p, c) -> drawPath(p, c) }; drawContent() }
                    } else Modifier),
            ) {
                Text(
                    text, fontFamily = FontFamily.Monospace, style = textStyle,
                    softWrap = wrap,
                )
            }
            }
        }
    }
}
