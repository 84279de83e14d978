package ai.belreria.render.workspace

import android.net.Uri

/** One child of a directory in an opened workspace tree. */
data class TreeEntry(
    val docId: String,
    val uri: Uri,
    val name: String,
    val mime: String?,
    val sizeBytes: Long,
    val isDir: Boolean,
)
