package ai.belreria.render.data

import android.net.Uri

/** A document that has been read into memory. */
data class LoadedDocument(
    /** Origin URI. */
    val uri: Uri?,
    /** Display filename. */
    val displayName: String,
    /** Full document text (UTF-8 decoded, already truncated to the read cap). */
    val text: String,
    /** True when the source was larger than the read cap and only a prefix was read. */
    val truncated: Boolean,
)
