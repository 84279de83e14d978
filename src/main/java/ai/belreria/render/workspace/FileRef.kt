package ai.belreria.render.workspace

import android.net.Uri

/**
 * A file reference: its [uri] and display [name].
 */
data class FileRef(val uri: Uri, val name: String)
