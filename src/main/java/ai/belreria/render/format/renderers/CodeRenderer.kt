package ai.belreria.render.format.renderers

import ai.belreria.render.format.DocumentRenderer
import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.Languages
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererHost
import ai.belreria.render.markdown.CodeHighlighter
import ai.belreria.render.ui.theme.codePalette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

/** Source files in a language [Languages] knows: line numbers and syntax colouring. */
object CodeRenderer : DocumentRenderer {
    override val id = "code"
    override val supportsFind = true
    override val payloadKind = PayloadKind.TEXT

    /** Above plain text's 90 for ".txt", so a known name such as "CMakeLists.txt" opens as code. */
    override fun score(meta: FileMeta): Int = if (Languages.of(meta) != null) 95 else 0

    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        val language = Languages.of(doc.meta) ?: "Code"
        val palette = codePalette()
        // Lines are coloured one by one until the whole-document pass, which also sees comments
        // and strings spanning lines, has finished.
        val lines: (List<String>, Int) -> AnnotatedString = remember(language, palette) {
            { all, i -> CodeHighlighter.highlight(all[i], language, palette) }
        }
        TextishBody(doc, host, label = language, styled = lines, modifier = modifier, highlightWhole = true)
    }
}
