package ai.belreria.render.format.renderers

import ai.belreria.render.format.DocumentRenderer
import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererHost
import android.text.format.Formatter
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Facts about a file no other renderer takes: name, size, type and a hex view of the head bytes
 * the loader already read, so nothing more of the file is loaded.
 */
object BinaryFallbackRenderer : DocumentRenderer {
    override val id = "binary"
    override val payloadKind = PayloadKind.URI

    /** Never chosen by score; [ai.belreria.render.format.RendererRegistry.select] falls back to it. */
    override fun score(meta: FileMeta): Int = 0

    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        val meta = doc.meta
        val context = LocalContext.current
        // The loader reports -1 when the provider gives no size.
        val size = if (meta.sizeBytes < 0) "unknown" else Formatter.formatFileSize(context, meta.sizeBytes)
        val dump = remember(meta) { hexDump(meta.head) }
        Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(meta.name, style = MaterialTheme.typography.titleMedium)
            Text("Size: $size", style = MaterialTheme.typography.bodyMedium)
            Text("Type: ${meta.mime ?: "unknown"}", style = MaterialTheme.typography.bodyMedium)
            Text(
                dump,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = 12.dp).horizontalScroll(rememberScrollState()),
            )
        }
    }

    /** Rows of 16 bytes: offset, hex pairs, then the printable ASCII with dots for the rest. */
    private fun hexDump(bytes: ByteArray): String =
        bytes.toList().chunked(16).withIndex().joinToString("\n") { (row, chunk) ->
            val hex = chunk.joinToString(" ") { "%02x".format(it) }.padEnd(47)
            val ascii = chunk.joinToString("") { b -> if (b in 0x20..0x7e) b.toInt().toChar().toString() else "." }
            "%08x  %s  |%s|".format(row * 16, hex, ascii)
        }
}
