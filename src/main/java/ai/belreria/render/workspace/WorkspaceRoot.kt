package ai.belreria.render.workspace

import android.net.Uri

/** A workspace root and its display name. */
data class WorkspaceRoot(val treeUri: Uri, val name: String)
