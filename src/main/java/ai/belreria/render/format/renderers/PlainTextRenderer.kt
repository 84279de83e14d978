/*
 * Shows text lines without styling through TextishBody and acts as the low-scoring fallback for
 * non-binary or empty content.
 */
package ai.belreria.render.format.renderers

import ai.belreria.render.format.DocumentRenderer
import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

/** Plain text without styling. */
object PlainTextRenderer : DocumentRenderer {
    override val id = "text"
    override val supportsFind = true
    override val payloadKind = PayloadKind.TEXT

    override fun score(meta: FileMeta): Int {
        if (meta.extension in setOf("txt", "text")) return 90
        if (meta.mime?.startsWith("text/") == true) return 20
        if (!meta.looksBinary && meta.head.isNotEmpty()) return 10
        if (meta.head.isEmpty() && meta.mime == null) return 5
        return 0
    }

    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        // Unkeyed: the lambda captures nothing from composition, so one instance lasts for the
        // renderer's lifetime.
        val lines: (List<String>, Int) -> AnnotatedString = remember {
            { all, i -> AnnotatedString(all[i]) }
        }
        TextishBody(doc, host, label = "Text", styled = lines, modifier = modifier)
    }
}
