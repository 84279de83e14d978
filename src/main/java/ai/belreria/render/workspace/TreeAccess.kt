package ai.belreria.render.workspace

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Workspace access over either a SAF tree (`content://…`) or a plain local
 * directory read through java.io (`file://…`).
 */
object TreeAccess {

    fun isLocal(treeUri: Uri): Boolean = treeUri.scheme == "file"

    /** The local root directory for a `file://` tree, else null (SAF roots return null). */
    fun localRoot(treeUri: Uri): File? =
        if (isLocal(treeUri)) treeUri.path?.let(::File) else null

    /** Root "document id": an absolute path for a local tree, a SAF root doc id otherwise. */
    fun rootDocId(treeUri: Uri): String =
        if (isLocal(treeUri)) treeUri.path ?: "" else SafTree.rootDocId(treeUri)

    fun rootName(context: Context, treeUri: Uri): String =
        if (isLocal(treeUri)) File(treeUri.path ?: "").name.ifEmpty { "Workspace" }
        else SafTree.rootName(context, treeUri)

    fun listChildren(context: Context, treeUri: Uri, parentDocId: String): List<TreeEntry> =
        if (isLocal(treeUri)) listLocal(parentDocId) else SafTree.listChildren(context, treeUri, parentDocId)

    fun readSmallText(context: Context, uri: Uri, maxBytes: Int = 131_072): String? =
        SafTree.readSmallText(context, uri, maxBytes)

    private fun listLocal(parentPath: String): List<TreeEntry> {
        val dir = File(parentPath)
        // A missing path or a plain file lists as empty rather than throwing.
        if (!dir.isDirectory) return emptyList()
        // listFiles returns null on an I/O error, which is treated as no children.
        return dir.listFiles().orEmpty()
            // skip the .git directory
            .filterNot { it.name == ".git" }
            .map {
                // The absolute path serves as docId, so it can be passed back here as parentPath.
                TreeEntry(
                    docId = it.absolutePath,
                    uri = Uri.fromFile(it),
                    name = it.name,
                    mime = null,
                    sizeBytes = if (it.isFile) it.length() else -1L,
                    isDir = it.isDirectory,
                )
            }
            .sortedWith(compareByDescending<TreeEntry> { it.isDir }.thenBy { it.name.lowercase() })
    }
}
