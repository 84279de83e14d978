package ai.belreria.render.format.renderers

import ai.belreria.render.format.DocumentRenderer
import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererHost
import ai.belreria.render.web.ZoomableWebIsland
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** An HTML page shown as a page, in an offline WebView that fills the pane. */
object HtmlRenderer : DocumentRenderer {
    override val id = "html"
    override val payloadKind = PayloadKind.TEXT

    override fun score(meta: FileMeta): Int = when {
        meta.extension in setOf("html", "htm", "xhtml") -> 100
        meta.mime == "text/html" -> 90
        // Sniffed markup only outranks plain text.
        meta.headText.trimStart().lowercase().let { it.startsWith("<!doctype html") || it.startsWith("<html") } -> 60
        else -> 0
    }

    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        // The page's own scripts run, but OfflineWebViewClient keeps it from reaching the network.
        ZoomableWebIsland(doc.text(), modifier)
    }
}
