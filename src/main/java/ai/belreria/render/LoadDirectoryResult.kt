/*
 * Lists a directory's children and extends the parent's ignore stack with any ignore files among
 * them; exceptions from either step become a failure.
 */
package ai.belreria.render

import ai.belreria.render.workspace.IgnoreStack
import ai.belreria.render.workspace.TreeAccess
import ai.belreria.render.workspace.WorkspaceRoot

import android.app.Application

/** Synchronous listing + directory-context resolution. Errors are captured as a [Result.failure]. */
internal fun loadDirectoryResult(
    app: Application,
    root: WorkspaceRoot,
    docId: String,
    model: ShellViewModel,
) = runCatching {
    val listed = TreeAccess.listChildren(app, root.treeUri, docId)
    // Unrecorded docIds start from empty relPath and the root stack.
    val parent = model.dirContexts[docId] ?: ShellViewModel.DirContext(relPath = "", stack = IgnoreStack.ROOT)
    Triple(listed, parent, parent.stack.withIgnoreFiles(app, listed, parent.relPath))
}
