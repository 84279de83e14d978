package ai.belreria.render.format.renderers

import ai.belreria.render.format.DocumentRenderer
import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.Payload
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererHost
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest

/** Raster images and SVG, decoded by Coil straight from the document's URI. */
object ImageRenderer : DocumentRenderer {
    override val id = "image"
    override val payloadKind = PayloadKind.URI

    private val extensions = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif", "avif", "ico", "svg")

    /** Leading bytes of the raster formats, e.g. a PNG starts 89 'P' 'N' 'G'. */
    private val magics = listOf(
        byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47),
        byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()),
        "GIF8".toByteArray(),
        "BM".toByteArray(),
    )

    /** An extension beats sniffed bytes, which beat a bare image MIME type. */
    override fun score(meta: FileMeta): Int = when {
        meta.extension in extensions -> 100
        magics.any { meta.headStartsWith(it) } || isWebp(meta) || isSvg(meta) -> 90
        meta.mime?.startsWith("image/") == true -> 80
        else -> 0
    }

    // WebP is a RIFF container, so the format tag sits at offset 8.
    private fun isWebp(meta: FileMeta) =
        meta.headStartsWith("RIFF".toByteArray()) && meta.headStartsWith("WEBP".toByteArray(), 8)

    // SVG is text: the root element may follow an XML declaration, comments or a doctype.
    private fun isSvg(meta: FileMeta) =
        meta.extension == "svg" || meta.mime == "image/svg+xml" ||
            meta.headText.trimStart().let { it.startsWith("<svg") || (it.startsWith("<?xml") && "<svg" in it) }

    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        val context = LocalContext.current
        val uri = (doc.payload as Payload.Source).uri
        // Coil's built-in decoders cover the raster formats; SVG needs its own decoder.
        val request = remember(uri) {
            ImageRequest.Builder(context).data(uri)
                .apply { if (isSvg(doc.meta)) decoderFactory(SvgDecoder.Factory()) }
                .build()
        }
        // Inside keeps the image at its own size unless it is larger than the pane.
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AsyncImage(model = request, contentDescription = doc.meta.name, contentScale = ContentScale.Inside)
        }
    }
}
