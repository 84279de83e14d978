/*
 * Shows a text payload as a scrollable, line-numbered list under a header with the label, the line
 * count, a truncation marker and a Wrap toggle. The text is split into lines once and styled in
 * one of two ways. At first each line goes through the caller's per-line styler. If whole-document
 * highlighting is on and finishes, each line is instead cut from the highlighted string using
 * precomputed start offsets. Find requests, find results and jumps to a target line pass between
 * the host and LineDocumentView.
 */
package ai.belreria.render.format.renderers

import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.Payload
import ai.belreria.render.format.RendererHost
import ai.belreria.render.format.ui.LineDocumentView
import ai.belreria.render.markdown.CodeHighlighter
import ai.belreria.render.ui.theme.codePalette
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A document whose payload is not text yields an empty string, which lines() turns into one empty
 * line, so the header then reads "1 lines".
 */
fun OpenDocument.text(): String {
    return (payload as? Payload.Text)?.text.orEmpty()
}

@Composable
fun TextishBody(
    doc: OpenDocument,
    host: RendererHost,
    label: String,
    styled: (List<String>, Int) -> AnnotatedString,
    modifier: Modifier = Modifier,
    highlightWhole: Boolean = false,
) {
    val raw = doc.text()
    // Keyed on raw, so the text is split again only when it changes, not on every recomposition.
    val lines = remember(raw) { raw.lines() }
    // Wrap starts off and is not keyed on the text, so it keeps its value when a new text arrives
    // in the same composition.
    var wrap by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    val palette = codePalette()
    // Whole-document highlighting is only done for texts up to a million characters.
    val shouldHighlight =
        highlightWhole && raw.length <= 1_000_000
    // Starts as null, so lines use the per-line styler until whole-document highlighting finishes
    // off the main thread. It reruns when the text, the flag or the palette changes. The label
    // names the language (CodeRenderer passes the one Languages gives).
    val wholeStyled by produceState<AnnotatedString?>(null, raw, shouldHighlight, palette) {
        value = if (shouldHighlight) {
            withContext(Dispatchers.Default) { CodeHighlighter.highlight(raw, label, palette) }
        } else {
            null
        }
    }
    // Start offset of each line in raw, counting the separator that lines() removed: two
    // characters for CRLF, one otherwise. For lines "ab" and "c" of "ab\r\nc" the starts are 0 and 4.
    val lineStarts = remember(lines) {
        val starts = IntArray(lines.size)
        var offset = 0
        lines.forEachIndexed { index, line ->
            starts[index] = offset
            offset += line.length
            // This looks at raw right after the line. A lone CR or LF counts as one character, and
            // the step past the last line never reads a stored start.
            offset += if (raw.startsWith("\r\n", offset)) 2 else 1
        }
        starts
    }

    Column(modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only text payloads can carry the truncated flag, so other payloads show no suffix.
            val truncated = (doc.payload as? Payload.Text)?.truncated == true
            Text(
                "$label · ${lines.size} lines${if (truncated) " · truncated" else ""}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The weighted spacer takes the free width and pushes the chip to the row's end.
            Spacer(Modifier.weight(1f))
            FilterChip(
                selected = wrap,
                onClick = { wrap = !wrap },
                label = { Text("Wrap") },
            )
        }

        // weight(1f) lets the list fill the column height left below the header row.
        LineDocumentView(
            lines = lines,
            styled = { index ->
                val whole = wholeStyled
                if (whole != null) {
                    // Clamping keeps the slice inside the highlighted string: with length 5 and a
                    // start of 7, both ends become 5 and the line shows empty.
                    val start = lineStarts[index].coerceAtMost(whole.length)
                    val end = (start + lines[index].length).coerceAtMost(whole.length)
                    whole.subSequence(start, end)
                } else {
                    // The styler receives all the lines plus the index, so it can look at
                    // neighbouring lines while styling one.
                    styled(lines, index)
                }
            },
            wrap = wrap,
            showLineNumbers = true,
            find = host.find,
            onFindResults = host::onFindResults,
            targetLine = host.targetLine,
            onTargetLineConsumed = host::onTargetLineConsumed,
            listState = listState,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(0.dp))
    }
}
