package ai.belreria.render.format

import android.net.Uri

/** A loaded document the host hands to a renderer's Render. */
class OpenDocument(
    val uri: Uri?,
    val meta: FileMeta,
    val payload: Payload,
    val renderer: DocumentRenderer,
)
