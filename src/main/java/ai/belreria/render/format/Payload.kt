package ai.belreria.render.format

import android.net.Uri
import java.io.File

/** Loaded content a [DocumentRenderer] receives in `Render`. */
sealed interface Payload {
    data class LocalFile(val file: File) : Payload
    data class Source(val uri: Uri) : Payload
    data class Text(val text: String, val truncated: Boolean) : Payload
}
