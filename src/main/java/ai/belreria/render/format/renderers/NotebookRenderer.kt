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

/**
 * Jupyter notebooks (`.ipynb`). Native mode shows an interleaved read-only
 * snapshot: markdown/code/raw cells with their saved outputs. Export HTML
 * renders the cells through the shared markdown html generator.
 */
object NotebookRenderer : DocumentRenderer, ExportableRenderer {

    override val id = "notebook"
    override val payloadKind = PayloadKind.TEXT
    override val supportsFind = true

    override fun score(meta: FileMeta): Int = when {
        meta.extension == "ipynb" -> 120
        meta.mime == "application/x-ipynb+json" -> 90
        else -> 0
    }

    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        val raw = doc.text()
        // Null while parsing.
        val result by produceState<Result<Notebook>?>(null, raw) {
            value = withContext(Dispatchers.Default) { runCatching { NotebookParser.parse(raw) } }
        }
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
                    val q = host.find?.query.orEmpty()
                    if (q.isEmpty()) emptyList()
                    else cellText.mapIndexedNotNull { i, t -> i.takeIf { t.contains(q, ignoreCase = true) } }
                }
                LaunchedEffect(matches) { host.find?.onMatchCount?.invoke(matches.size) }
                LaunchedEffect(host.find?.activeIndex, matches) {
                    val active = host.find?.activeIndex ?: return@LaunchedEffect
                    matches.getOrNull(active)?.let { listState.animateScrollToItem(it) }
                }
                // LazyColumn needs an index, not a character offset: turn the
                // target line into the enclosing cell via accumulated source
                // lines.
                LaunchedEffect(host.targetLine, nb) {
                    val target = host.targetLine ?: return@LaunchedEffect
                    var line = 0
                    for ((i, cell) in nb.cells.withIndex()) {
                        if (line + 1 >= target) {
                            listState.scrollToItem(i)
                            return@LaunchedEffect
                        }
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
                    }
                }
                LazyColumn(
                    modifier = modifier.fillMaxSize(),
                    state = listState,
                ) {
                    items(
                        count = nb.cells.size,
                        key = { nb.cells[it].index },
                    ) { index -> NotebookCell(nb, host, index) }
                }
            },
            onFailure = {
                Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("This .ipynb could not be read: ${it.message}")
                }
            },
        )
    }

    @Throws(IOException::class)
    override fun exportHtml(context: Context, doc: OpenDocument, host: RendererHost): String {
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
                    append("<div class=\"nb-cell\">")
                    // Never-executed cells get an empty prompt.
                    append("<div class=\"nb-prompt\">")
                        .append(
                            cell.executionCount
                                ?.let { "In [$it]" }
                                ?: "In [ ]",
                        )
                        .append("</div>")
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
        return ExportHtml.page(context, NOTEBOOK_EXPORT_CSS + body, doc.meta.name, allowScripts = false)
    }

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
