package ai.belreria.render.format.renderers

import ai.belreria.render.format.RendererHost
import ai.belreria.render.format.notebook.Ansi
import ai.belreria.render.format.notebook.Cell
import ai.belreria.render.format.notebook.Output
import ai.belreria.render.markdown.CodeHighlighter
import ai.belreria.render.markdown.MarkdownParser
import ai.belreria.render.ui.MarkdownBlocks
import ai.belreria.render.ui.rememberIslandTheme
import ai.belreria.render.ui.theme.LocalMarkdownColors
import ai.belreria.render.web.IslandHtml
import ai.belreria.render.web.WebIsland
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** CSS prepended to HTML outputs so tables get borders and padding. */
private const val HTML_TABLE_CSS = """
<style>
  table { border-collapse: collapse; font-size: 12px; }
  th, td { border: 1px solid rgba(128,128,128,0.35); padding: 4px 8px; text-align: right; }
  th { font-weight: 600; }
</style>
"""

/** Renders one notebook cell according to its kind (markdown, raw or code). */
@Composable
fun CellView(cell: Cell, language: String, host: RendererHost) {
    when (cell) {
        is Cell.Markdown -> {
            // The source is parsed again only when the cell index or the source changes, not on
            // every recomposition.
            val blocks = remember(cell.index, cell.source) {
                MarkdownParser.parse(cell.source).blocks
            }
            MarkdownBlocks(
                blocks,
                onLink = host::onLink,
                resolveRelative = host::resolveRelative,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
            )
        }
        is Cell.Raw -> MonoBlock(cell.source, Modifier.padding(horizontal = 18.dp, vertical = 6.dp))
        is Cell.Code -> CodeCellView(cell, language)
    }
}

@Composable
private fun CodeCellView(cell: Cell.Code, language: String) {
    val md = LocalMarkdownColors.current
    // Outputs start expanded.
    var outputsOpen by remember(cell.index) { mutableStateOf(true) }

    // Route the cell source through the shared highlighter.
    val highlighted = remember(cell.index, cell.source, md) {
        // Keyed on md too, so switching the colour scheme highlights the source again with the new
        // syntax colours.
        CodeHighlighter.highlight(cell.source, language, md.syntax)
    }

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // A cell that has never run has no execution count and shows "[ ]".
            Text(
                text = cell.executionCount?.let { "[$it]" } ?: "[ ]",
                color = md.syntax.comment,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.width(44.dp).padding(top = 12.dp),
            )
            // The code box takes all the width left after the 44.dp gutter.
            SelectionContainer(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(md.codeBackground),
            ) {
                // Long source lines scroll sideways rather than wrap, which keeps the indentation
                // intact.
                Text(
                    text = highlighted,
                    style = TextStyle(
                        color = md.codeText,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 20.sp,
                    ),
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(12.dp),
                )
            }
        }

        if (cell.outputs.isNotEmpty()) {
            // The 44.dp start padding matches the width of the execution-count gutter, so outputs
            // line up under the code box.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 44.dp, top = 6.dp)
                    .clickable { outputsOpen = !outputsOpen },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (outputsOpen) "▾ output" else "▸ output (${cell.outputs.size} hidden)",
                    color = md.quoteText,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (outputsOpen) {
                Column(modifier = Modifier.fillMaxWidth().padding(start = 44.dp, top = 4.dp)) {
                    // Outputs are drawn in list order, and each one ends with its own divider.
                    for (output in cell.outputs) OutputView(output)
                }
            }
        }
    }
}

@Composable
private fun OutputView(output: Output) {
    val md = LocalMarkdownColors.current
    when (output) {
        is Output.Stream -> AnsiText(
            output.text,
            defaultColor = if (output.isError) Color(0xFFE05252) else md.codeText,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        )
        is Output.Error -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFE05252).copy(alpha = 0.08f))
                .padding(10.dp),
        ) {
            Text(
                "${output.name}: ${output.value}",
                color = Color(0xFFE05252),
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(6.dp))
            AnsiText(output.traceback, md.codeText, Modifier.fillMaxWidth())
        }
        is Output.Text -> MonoBlock(output.text, Modifier.fillMaxWidth().padding(vertical = 4.dp))
        is Output.Image -> {
            // Decode the base64 payload into a bitmap; null when it can't be read.
            val bitmap = remember(output.base64) {
                // Bad base64 makes Base64.decode throw, and bytes that aren't an image make
                // decodeByteArray return null. Both cases end as a null bitmap, which shows the
                // fallback text instead of crashing.
                runCatching {
                    val bytes = Base64.decode(output.base64, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }.getOrNull()
            }
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Cell output image",
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(8.dp)),
                )
            } else {
                // This shows the MIME type so an image that can't be read is still visible as an
                // output.
                Text(
                    "[unreadable ${output.mime} output]",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // HTML outputs render in a WebView, with table styling prepended.
        is Output.Html -> {
            val theme = rememberIslandTheme()
            // Keyed on the theme as well as the HTML, so the page is rebuilt when the island theme
            // changes.
            val page = remember(output.html, theme) {
                // The table CSS comes before the output's own markup, so any style the output
                // ships with comes later in the cascade and wins over these rules.
                IslandHtml.page("$HTML_TABLE_CSS${output.html}", theme, false)
            }
            WebIsland(page, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
        }
    }
    // The divider follows every output, including the last one in a cell.
    HorizontalDivider(color = md.rule.copy(alpha = 0.4f))
}

/** Render text carrying ANSI SGR escapes, e.g. tracebacks. */
@Composable
private fun AnsiText(text: String, defaultColor: Color, modifier: Modifier = Modifier) {
    val spans = remember(text) { Ansi.parse(text) }
    // Spans are parsed again only when the text changes. The styled string is also rebuilt when
    // defaultColor changes, as it does between stderr and stdout.
    val annotated = remember(spans, defaultColor) {
        buildAnnotatedString {
            for (span in spans) {
                // OR-ing in 0xFF000000 forces full alpha, so an RGB span colour such as 0x00FF00
                // becomes the opaque 0xFF00FF00. Spans with no colour use defaultColor.
                val color = span.color?.let { Color(it.toLong() or 0xFF000000) } ?: defaultColor
                val weight = if (span.bold) FontWeight.Bold else FontWeight.Normal
                withStyle(SpanStyle(color = color, fontWeight = weight)) { append(span.text) }
            }
        }
    }
    SelectionContainer(modifier = modifier) {
        Text(
            text = annotated,
            style = TextStyle(
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 18.sp,
            ),
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        )
    }
}

@Composable
private fun MonoBlock(text: String, modifier: Modifier = Modifier) {
    val md = LocalMarkdownColors.current
    SelectionContainer(modifier = modifier) {
        Text(
            text = text,
            style = TextStyle(
                color = md.codeText,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 18.sp,
            ),
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        )
    }
}
