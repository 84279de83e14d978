/*
 * Parses `.ipynb` text into a Notebook and either shows it as a scrollable list of cells or
 * exports it as one HTML page. `Render` parses off the main thread with `produceState` and shows a
 * spinner until a `Result` arrives. On success it builds per-cell search text, which counts find
 * matches and scrolls to the active one, and it maps the host's target line to a cell through
 * `countLines`. Each list item goes through `NotebookCell` and `CellView`, and code cells then go
 * through `CodeCellView`, `OutputView`, `AnsiText` and `MonoBlock`. `exportHtml` walks the same
 * cells into HTML strings through `outputHtml` and prepends the export CSS before handing the body
 * to `ExportHtml.page`.
 */
package ai.belreria.render.format.renderers

import ai.belreria.render.format.DocumentRenderer
import ai.belreria.render.format.ExportableRenderer
import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererHost
import ai.belreria.render.format.notebook.Ansi
import ai.belreria.render.format.notebook.Cell
import ai.belreria.render.format.notebook.Notebook
import ai.belreria.render.format.notebook.NotebookParser
import ai.belreria.render.format.notebook.Output
import ai.belreria.render.markdown.MarkdownParser
import ai.belreria.render.web.ExportHtml
import ai.belreria.render.web.Html

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.IOException
import ai.belreria.render.markdown.CodeHighlighter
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.unit.sp

/**
 * Jupyter notebooks (`.ipynb`). Native mode shows an interleaved read-only
 * snapshot: markdown/code/raw cells with their saved outputs. Export HTML
 * renders the cells through the shared markdown html generator.
 */
object NotebookRenderer : DocumentRenderer, ExportableRenderer {

    override val id = "notebook"
    override val payloadKind = PayloadKind.TEXT
    /**
     * `Render` backs this flag: it counts matching cells, reports the count through
     * `host.onFindResults` and scrolls to the active match.
     */
    override val supportsFind = true

    /**
     * A file extension match outranks a mime match. A file ending in `ipynb` scores 120 whatever
     * its mime. A file with only the notebook mime scores 90, and anything else scores 0.
     */
    override fun score(meta: FileMeta): Int = when {
        meta.extension == "ipynb" -> 120
        meta.mime == "application/x-ipynb+json" -> 90
        else -> 0
    }

    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        // `raw` is the key of `produceState` below, so a change in the document text starts a
        // fresh parse.
        val raw = doc.text()
        // Null while parsing.
        val result by produceState<Result<Notebook>?>(null, raw) {
            // `runCatching` turns a parser exception into a failed `Result`, so the failure branch
            // can show its message instead of the exception escaping composition.
            value = withContext(Dispatchers.Default) { runCatching { NotebookParser.parse(raw) } }
        }
        // The early return ends this composition after the spinner is drawn; once `result` becomes
        // non-null, recomposition reaches the fold below.
        val r = result ?: run {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return
        }
        r.fold(
            onSuccess = { nb ->
                val listState = rememberLazyListState()
                // Flattened per-cell searchable text drives match counting.
                val cellText = remember(nb) { nb.cells.map { it.searchText() } }
                val matches = remember(cellText, host.find?.query) {
                    // An empty or absent query gives no matches, so the host is told 0. Matches
                    // are cell positions, not occurrences: for query "df" found in cells 0 and 2
                    // (even several times in one cell), `matches` is [0, 2] and the count is 2.
                    val q = host.find?.query.orEmpty()
                    if (q.isEmpty()) emptyList()
                    else cellText.mapIndexedNotNull { i, t -> i.takeIf { t.contains(q, ignoreCase = true) } }
                }
                LaunchedEffect(matches) { if (host.find != null) host.onFindResults(matches.size) }
                LaunchedEffect(host.find?.activeIndex, matches) {
                    // `activeIndex` indexes into `matches`, and list items are cell positions. So
                    // with `matches` [0, 2], active 1 scrolls to item 2, and an out-of-range index
                    // scrolls nowhere.
                    val active = host.find?.activeIndex ?: return@LaunchedEffect
                    matches.getOrNull(active)?.let { listState.animateScrollToItem(it) }
                }
                // LazyColumn needs an index, not a character offset: turn the
                // target line into the enclosing cell via accumulated source
                // lines.
                LaunchedEffect(host.targetLine, nb) {
                    // Counting follows `countLines`, and each HTML or image output counts as one
                    // line. Example: a markdown cell of 3 lines, then a code cell of 2 source
                    // lines with a 4-line stream output, gives running totals 3 and 9. Target 8
                    // lands on item 1, and a target past the last total scrolls nowhere.
                    val target = host.targetLine ?: return@LaunchedEffect
                    var line = 0
                    for ((i, cell) in nb.cells.withIndex()) {
                        line += countLines(cell.source)
                        if (cell is Cell.Code) {
                            line += cell.outputs.sumOf { o ->
                                when (o) {
                                    is Output.Stream -> countLines(o.text)
                                    is Output.Text -> countLines(o.text)
                                    is Output.Error -> countLines(o.traceback)
                                    is Output.Html, is Output.Image -> 1
                                }
                            }
                        }
                        // Checked after adding this cell's lines, so a target inside the cell
                        // lands on it rather than on the next one.
                        if (line >= target) {
                            // `scrollToItem` jumps without animation, unlike the find scroll, and
                            // the return stops at the first cell whose running total reaches the
                            // target.
                            listState.scrollToItem(i)
                            return@LaunchedEffect
                        }
                    }
                }
                LazyColumn(
                    modifier = modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // Items are keyed by `cell.index`, and LazyColumn requires keys to be unique,
                    // so two cells with the same index would fail here. Item content is looked up
                    // by position through `NotebookCell`.
                    items(
                        count = nb.cells.size,
                        key = { nb.cells[it].index },
                    ) { index -> NotebookCell(nb, host, index) }
                }
            },
            onFailure = {
                Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    // The parser's exception message is interpolated directly; a null message
                    // shows as the text "null".
                    Text("This .ipynb could not be read: ${it.message}")
                }
            },
        )
    }

    /**
     * Unlike `Render`, parse exceptions are not caught here and propagate to the caller.
     */
    @Throws(IOException::class)
    override fun exportHtml(context: Context, doc: OpenDocument, host: RendererHost): String {
        // The text is parsed again here rather than reusing the on-screen `Result`.
        val nb = NotebookParser.parse(doc.text())
        val body = buildString {
            for (cell in nb.cells) when (cell) {
                is Cell.Markdown ->
                    append(
                        Html.blocks(
                            MarkdownParser.parse(cell.source).blocks,
                            ExportHtmlSupport.resolver(host),
                        ),
                    )
                is Cell.Raw -> append("<pre>").append(Html.escape(cell.source)).append("</pre>")
                is Cell.Code -> {
                    // Each code cell becomes a wrapper div holding a prompt, the escaped source in
                    // a language-tagged code block, and then its outputs in saved order.
                    append("<div class=\"nb-cell\">")
                    // Never-executed cells get an empty prompt.
                    append("<div class=\"nb-prompt\">")
                        .append(
                            cell.executionCount
                                ?.let { "In [$it]" }
                                ?: "In [ ]",
                        )
                        .append("</div>")
                    // The notebook language is escaped into the class name, so "python" yields
                    // `class="language-python"`. Every code cell shares `nb.language`.
                    append("<pre><code class=\"language-")
                        .append(Html.escape(nb.language))
                        .append("\">")
                        .append(Html.escape(cell.source))
                        .append("</code></pre>")
                    for (o in cell.outputs) append(outputHtml(o))
                    append("</div>")
                }
            }
        }
        // The CSS string is concatenated in front of the cells, so its style element precedes all
        // cell markup in the page body.
        return ExportHtml.page(context, NOTEBOOK_EXPORT_CSS + body, doc.meta.name, withMermaid = false)
    }

    /**
     * Text, stream and error outputs are HTML-escaped. Stream and error text also have ANSI
     * escapes stripped, and a stream with `isError` gains the `nb-err` class. HTML outputs are
     * inserted as they are, and images become a data URI built from the escaped mime and base64
     * strings.
     */
    private fun outputHtml(o: Output): String = when (o) {
        is Output.Text -> "<pre class=\"nb-out\">${Html.escape(o.text)}</pre>"
        is Output.Stream ->
            "<pre class=\"nb-out${if (o.isError) " nb-err" else ""}\">${Html.escape(Ansi.strip(o.text))}</pre>"
        is Output.Error ->
            "<pre class=\"nb-out nb-err\">${Html.escape("${o.name}: ${o.value}\n${Ansi.strip(o.traceback)}")}</pre>"
        is Output.Html -> "<div class=\"nb-out\">${o.html}</div>"
        is Output.Image ->
            "<img class=\"nb-out\" src=\"data:${Html.escape(o.mime)};base64,${Html.escape(o.base64)}\" alt=\"cell output\">"
    }

    /**
     * Code cells join the source and every output with newlines. Image outputs add nothing, and
     * stream and traceback text are ANSI-stripped so escape sequences do not split words a query
     * should match.
     */
    private fun Cell.searchText(): String = when (this) {
        is Cell.Markdown -> source
        is Cell.Raw -> source
        is Cell.Code -> source + "\n" + outputs.joinToString("\n") { o ->
            when (o) {
                is Output.Text -> o.text
                is Output.Stream -> Ansi.strip(o.text)
                is Output.Error -> "${o.name} ${o.value}\n${Ansi.strip(o.traceback)}"
                is Output.Html -> o.html
                is Output.Image -> ""
            }
        }
    }

    /**
     * The class names here match those written by `exportHtml` and `outputHtml`. This CSS goes
     * only into exports; the on-screen view styles itself through Compose.
     */
    private const val NOTEBOOK_EXPORT_CSS = """
        <style>
          .nb-cell { margin: 1.2em 0; }
          .nb-prompt { font-family: monospace; font-size: .75rem; color: #6a7280; margin-bottom: .2em; }
          .nb-out { background: #fbfbfd; border-left: 3px solid #dfe3ec; padding: .6em .8em; margin: .4em 0;
                    white-space: pre-wrap; overflow-x: auto; }
          .nb-err { border-color: #f85149; color: #b3322b; }
          img.nb-out { display: block; max-width: 100%; border: none; background: none; }
        </style>
    """
}

/** CSS prepended to HTML outputs so tables get borders and padding. */
private const val HTML_TABLE_CSS = """
<style>
  table { border-collapse: collapse; font-size: 12px; }
  th, td { border: 1px solid rgba(128,128,128,0.35); padding: 4px 8px; text-align: right; }
  th { font-weight: 600; }
</style>
"""

/** Source and output lines of a cell part; an empty text takes no line. */
internal fun countLines(text: String): Int =
    if (text.isEmpty()) 0 else text.removeSuffix("\n").count { it == '\n' } + 1

/** The LazyColumn item for cell [index] of [nb]. */
@Composable
internal fun NotebookCell(nb: Notebook, host: RendererHost, index: Int) =
    CellView(nb.cells[index], nb.language, host)

/** Relative references in exported HTML resolve as the host resolves them on screen. */
internal object ExportHtmlSupport {
    // This returns a bound reference, so each relative link or image is resolved by the host at
    // the moment the HTML is generated.
    fun resolver(host: RendererHost): (String) -> String = host::resolveRelative
}

/** Renders one notebook cell according to its kind (markdown, raw or code). */
@Composable
fun CellView(cell: Cell, language: String, host: RendererHost) {
    // This dispatch is exhaustive over the three cell kinds. Raw cells show their source verbatim
    // in monospace, and code cells get their own prompt and output layout.
    when (cell) {
        is Cell.Markdown -> {
            // The markdown parse is cached per cell index and source, so it reruns only when
            // either changes, not on every recomposition.
            val blocks = remember(cell.index, cell.source) {
                MarkdownParser.parse(cell.source).blocks
            }
            // Tapped links go to the host, and image paths in the cell are resolved relative to
            // the document through the same host call used by export.
            MarkdownBlocks(
                blocks,
                onLink = host::onLink,
                resolveImage = host::resolveRelative,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
            )
        }
        is Cell.Raw -> MonoBlock(cell.source, Modifier.padding(horizontal = 18.dp, vertical = 6.dp))
        is Cell.Code -> CodeCellView(cell, language)
    }
}

@Composable
private fun CodeCellView(cell: Cell.Code, language: String) {
    // The colours come from the composition local, so highlighting and backgrounds follow whatever
    // markdown palette is currently provided.
    val md = LocalMarkdownColors.current
    // Outputs start expanded.
    var outputsOpen by remember(cell.index) { mutableStateOf(true) }

    // Route the cell source through the shared highlighter.
    val highlighted = remember(cell.index, cell.source, md) {
        // Highlighting is recomputed when the source or the palette changes. The language comes
        // from the notebook, not the cell.
        CodeHighlighter.highlight(cell.source, language, md.syntax)
    }

    // The layout is a 44dp prompt column beside the code box. The output toggle and outputs below
    // start 44dp in, so they line up with the code.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // The prompt shows the saved execution count, e.g. "[5]", and "[ ]" for a cell never
            // run.
            Text(
                text = cell.executionCount?.let { "[$it]" } ?: "[ ]",
                color = md.syntax.comment,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.width(44.dp).padding(top = 12.dp),
            )
            // `weight(1f)` gives the code box all width left after the prompt. The inner
            // horizontal scroll keeps long code lines unwrapped.
            SelectionContainer(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(md.codeBackground),
            ) {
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

        // The toggle row appears only when the cell has saved outputs, so cells without outputs
        // show just their code.
        if (cell.outputs.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 44.dp, top = 6.dp)
                    .clickable { outputsOpen = !outputsOpen },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A collapsed cell states how many outputs it hides, e.g. a cell with 3 outputs
                // reads "▸ output (3 hidden)".
                Text(
                    text = if (outputsOpen) "▾ output" else "▸ output (${cell.outputs.size} hidden)",
                    color = md.quoteText,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // `outputsOpen` uses plain `remember`, so the choice lives only while this list item
            // stays composed and starts expanded again after that.
            if (outputsOpen) {
                Column(modifier = Modifier.fillMaxWidth().padding(start = 44.dp, top = 4.dp)) {
                    for (output in cell.outputs) OutputView(output)
                }
            }
        }
    }
}

@Composable
private fun OutputView(output: Output) {
    // The palette is read here for stream text and tracebacks; the error tint used below is a
    // fixed colour, not taken from the palette.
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
            // The error header joins the exception name and value, and the traceback below keeps
            // its ANSI colours through `AnsiText`.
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
                // Both failure paths give null: `runCatching` catches a Base64 decoding exception,
                // and `decodeByteArray` returns null for bytes it cannot decode. The result is
                // cached per base64 string.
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
                // The fallback names the declared mime so an undecodable image still leaves a
                // visible mark.
                Text(
                    "[unreadable ${output.mime} output]",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // HTML outputs render in a WebView, with table styling prepended.
        is Output.Html -> {
            // The page is rebuilt only when the HTML or the island theme changes. The table CSS is
            // placed before the output markup.
            val theme = rememberIslandTheme()
            val page = remember(output.html, theme) {
                IslandHtml.page("$HTML_TABLE_CSS${output.html}", theme, false)
            }
            WebIsland(page, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
        }
    }
    // A divider follows every output of any kind, including the last one of the cell.
    HorizontalDivider(color = md.rule.copy(alpha = 0.4f))
}

/** Render text carrying ANSI SGR escapes, e.g. tracebacks. */
@Composable
private fun AnsiText(text: String, defaultColor: Color, modifier: Modifier = Modifier) {
    // ANSI parsing is cached per text. The styled string is rebuilt when the spans or the default
    // colour change.
    val spans = remember(text) { Ansi.parse(text) }
    val annotated = remember(spans, defaultColor) {
        buildAnnotatedString {
            for (span in spans) {
                // ORing in `0xFF000000` sets the alpha byte, so an RGB value such as `0x336699`
                // becomes opaque `0xFF336699`. Spans with no colour use the caller's default.
                val color = span.color?.let { Color(it.toLong() or 0xFF000000) } ?: defaultColor
                val weight = if (span.bold) FontWeight.Bold else FontWeight.Normal
                withStyle(SpanStyle(color = color, fontWeight = weight)) { append(span.text) }
            }
        }
    }
    // A selection container lets tracebacks be copied, and the horizontal scroll keeps each line
    // unwrapped.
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
    // Text is shown verbatim in the code colour with no ANSI parsing; this is used for raw cells
    // and plain-text outputs.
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
