package ai.belreria.render.workspace

import ai.belreria.render.data.readUpTo
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

/** SAF (Storage Access Framework) queries against the tree-rooted DocumentsContract. */
object SafTree {

    /** Root document id of the picked tree — starting point for listings/reads. */
    fun rootDocId(treeUri: Uri): String = DocumentsContract.getTreeDocumentId(treeUri)

    fun documentUri(treeUri: Uri, docId: String): Uri =
        DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)

    /** Immediate children of [parentDocId], dirs first then files, case-insensitive A→Z. */
    fun listChildren(context: Context, treeUri: Uri, parentDocId: String): List<TreeEntry> {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        val out = mutableListOf<TreeEntry>()
        context.contentResolver.query(childrenUri, projection, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Rows lacking an id or display name are skipped rather than failing the whole
                // listing.
                val docId = c.getString(0) ?: continue
                val name = c.getString(1) ?: continue
                val mime = c.getString(2)
                // Providers may leave size null, and directories usually do, so -1 marks it
                // unknown, as listLocal does for directories.
                val size = if (c.isNull(3)) -1L else c.getLong(3)
                val isDir = mime == DocumentsContract.Document.MIME_TYPE_DIR
                out.add(TreeEntry(docId, documentUri(treeUri, docId), name, mime, size, isDir))
            }
        }
        // Descending on isDir puts true first, so directories lead; names are then lowercased so
        // "b" sorts before "C".
        return out.sortedWith(
            compareByDescending<TreeEntry> { it.isDir }
                .thenBy { it.name.lowercase() }
        )
    }

    /** Read at most [maxBytes] of the document as UTF-8, or null if unreadable. */
    fun readSmallText(context: Context, uri: Uri, maxBytes: Int = 131_072): String? =
        runCatching {
            // A null stream yields null, and runCatching also turns any thrown error into null.
            context.contentResolver.openInputStream(uri)?.use { input ->
                String(input.readUpTo(maxBytes))
            }
        }.getOrNull()

    /** Display name of the picked root, falling back to the last segment of its doc id. */
    fun rootName(context: Context, treeUri: Uri): String {
        val docUri = documentUri(treeUri, rootDocId(treeUri))
        context.contentResolver.query(
            docUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { return it } }
        // A root id "vol:a/b" falls back to "b"; an empty result becomes "Workspace".
        return rootDocId(treeUri).substringAfterLast(':').substringAfterLast('/')
            .ifEmpty { "Workspace" }
    }
}
