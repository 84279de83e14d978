package ai.belreria.render.format

import android.content.Context
import java.io.IOException

/**
 * Optional capability: a renderer that can produce an HTML snapshot
 * of the open document.
 */
interface ExportableRenderer {
    /** Produce an HTML document describing the current document. */
    @Throws(IOException::class)
    fun exportHtml(context: Context, doc: OpenDocument, host: RendererHost): String
}
