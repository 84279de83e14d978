/*
 * Renders one file diff in Compose as a scrolling list of hunks, shown either as unified lines or
 * as side-by-side rows. DiffView shows a short message for truncated, binary or empty diffs.
 * Otherwise it emits a header item for each hunk, followed by that hunk's lines. Side-by-side rows
 * come from pairUp, which matches each run of deletions with the insertions that follow it. Both
 * layouts pass line text through withWordHighlights and draw line numbers with Gutter.
 */
package ai.belreria.render.ui

import ai.belreria.render.diff.DiffEngine.ChangeKind
import ai.belreria.render.diff.DiffEngine.FileDiff
import ai.belreria.render.diff.DiffEngine.Hunk
import ai.belreria.render.diff.DiffEngine.Line as DiffLine
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The first byte of each ARGB value is alpha, so word tints are more opaque than line backgrounds,
 * and sign marks are fully opaque.
 */
private val AddedBackground = Color(0x2634D058)
private val RemovedBackground = Color(0x26F85149)
private val AddedWord = Color(0x5934D058)
private val RemovedWord = Color(0x59F85149)
private val AddedMark = Color(0xFF2EA043)
private val RemovedMark = Color(0xFFE5534B)

private val codeStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp, lineHeight = 18.sp)

@Composable
fun DiffView(diff: FileDiff, sideBySide: Boolean, modifier: Modifier = Modifier) {
    // The flags are tested in order, so a truncated diff shows the size message even if it is also
    // binary or empty.
    when {
        diff.truncated -> Centered("This file is too large to diff on the device.", modifier)
        diff.binary    -> Centered("Binary file — no textual diff.", modifier)
        diff.isEmpty -> Centered("No changes.", modifier)
        else -> LazyColumn(modifier = modifier.fillMaxSize()) {
            for (hunk in diff.hunks) {
                // The header key comes from the hunk's starting line numbers, while line rows have
                // no key and are identified by position.
                item(key = "h-${hunk.oldStart}-${hunk.newStart}") { HunkHeader(hunk) }
                if (sideBySide) {
                    // For example, [EQUAL e, DELETE a, DELETE b, INSERT c] becomes the rows (e, e
                    // without old number), (a, c) and (b, null).
                    val rows = pairUp(hunk.lines)
                    items(rows.size) { i ->
                        val (left, right) = rows[i]
                        Row(Modifier.fillMaxWidth()) {
                            // Equal weights split the row in half, and a null side renders as a
                            // blank transparent cell.
                            DiffCell(left, Modifier.weight(1f))
                            DiffCell(right, Modifier.weight(1f))
                        }
                    }
                } else {
                    items(hunk.lines.size) { i -> UnifiedLine(hunk.lines[i]) }
                }
            }
        }
    }
}

/** The `@@ -old,count +new,count @@` line that opens each hunk. */
@Composable
fun HunkHeader(hunk: Hunk) {
    Text(
        text = hunk.header,
        style = codeStyle,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

@Composable
private fun UnifiedLine(line: DiffLine) {
    // The line background and the sign mark are both chosen from the line kind, so insert and
    // delete lines keep matching colours.
    val bg = when (line.kind) {
        ChangeKind.INSERT -> AddedBackground
        ChangeKind.DELETE -> RemovedBackground
        ChangeKind.EQUAL -> Color.Transparent
    }
    Row(Modifier.fillMaxWidth().background(bg)) {
        Gutter(line.oldNumber)
        Gutter(line.newNumber)
        val sign = when (line.kind) { ChangeKind.INSERT -> "+"; ChangeKind.DELETE -> "-"; ChangeKind.EQUAL -> " " }
        val signColor = when (line.kind) {
            ChangeKind.INSERT -> AddedMark; ChangeKind.DELETE -> RemovedMark
            ChangeKind.EQUAL -> MaterialTheme.colorScheme.onSurfaceVariant
        }
        Text(sign, style = codeStyle, color = signColor, modifier = Modifier.padding(end = 4.dp))
        // Word-highlighted text is selectable.
        SelectionContainer(modifier = Modifier.weight(1f)) {
            Text(
                text = withWordHighlights(line),
                style = codeStyle,
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(end = 8.dp)
            )
        }
    }
}

@Composable
private fun DiffCell(line: DiffLine?, modifier: Modifier) {
    val bg = when (line?.kind) {
        ChangeKind.INSERT -> AddedBackground
        ChangeKind.DELETE -> RemovedBackground
        else -> Color.Transparent
    }
    Row(modifier.fillMaxWidth().background(bg)) {
        // Falls back to newNumber when oldNumber is null, which is how the right copy of an
        // unchanged line made by pairUp shows its new number.
        Gutter(line?.oldNumber ?: line?.newNumber)
        SelectionContainer(modifier = Modifier.weight(1f)) {
            // A null cell gets an empty annotated string, so both sides of the row still use the
            // same composable.
            Text(
                text = if (line != null) withWordHighlights(line) else buildAnnotatedString { },
                style = codeStyle,
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(end = 6.dp)
            )
        }
    }
}

@Composable
private fun Gutter(number: Int?) {
    // The fixed 44dp width keeps every line's text starting at the same x, and a null number shows
    // as blank.
    Text(
        text = number?.toString().orEmpty(),
        style = codeStyle,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
        textAlign = TextAlign.End,
        modifier = Modifier.width(44.dp).padding(end = 6.dp)
    )
}

/**
 * Renders a changed line with its differing word spans given a tinted background. The line text is
 * kept as-is; only spans get annotated, so the per-char offsets map 1:1 to [DiffLine.words].
 */
private fun withWordHighlights(line: DiffLine): AnnotatedString {
    // Unchanged lines get no tint, so any word spans they carry are ignored.
    val tint = when (line.kind) {
        ChangeKind.INSERT -> AddedWord
        ChangeKind.DELETE -> RemovedWord
        ChangeKind.EQUAL -> null
    }
    return buildAnnotatedString {
        append(line.text)
        if (tint != null) {
            for (span in line.words) {
                // Spans are clamped to the text. With a text length of 5, the span 3..9 becomes
                // 3..5, and 7..9 becomes 5..5, which is skipped. An end below start is raised to
                // start, so that span is skipped too.
                val start = span.start.coerceIn(0, line.text.length)
                val end = span.end.coerceIn(start, line.text.length)
                if (end > start) addStyle(SpanStyle(background = tint), start, end)
            }
        }
    }
}

/**
 * Pair deletions and insertions within a run for side-by-side rendering. Walks consecutive
 * delete-then-insert groups and emits them in matched rows (unmatched lines are paired with null).
 */
private fun pairUp(lines: List<DiffLine>): List<Pair<DiffLine?, DiffLine?>> {
    val out = mutableListOf<Pair<DiffLine?, DiffLine?>>()
    var i = 0
    while (i < lines.size) {
        when (lines[i].kind) {
            // Unchanged lines appear on both sides; the right cell drops the old number so its
            // gutter shows the new one.
            ChangeKind.EQUAL -> { out += lines[i] to lines[i].copy(oldNumber = null); i++ }
            else -> {
                val dels = mutableListOf<DiffLine>()
                val ins = mutableListOf<DiffLine>()
                // Deletions are gathered before insertions. An insert run with no deletions before
                // it leaves dels empty, so its rows have a null left side. If an insert comes
                // before a delete, the insert is consumed on its own pass and the delete is
                // handled on the next.
                while (i < lines.size && lines[i].kind == ChangeKind.DELETE) { dels += lines[i]; i++ }
                while (i < lines.size && lines[i].kind == ChangeKind.INSERT) { ins += lines[i]; i++ }
                // Each branch consumes at least one line, so the outer loop ends. For example, 3
                // deletes and 1 insert give n = 3 and the rows (d0, i0), (d1, null) and (d2,
                // null).
                val n = maxOf(dels.size, ins.size)
                for (k in 0 until n) out += (dels.getOrNull(k) to ins.getOrNull(k))
            }
        }
    }
    return out
}

@Composable
private fun Centered(message: String, modifier: Modifier) {
    // Despite the name, the message is placed at the top start, inset by 24dp.
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxWidth()) {
            Text(message, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
