package ai.belreria.render

import ai.belreria.render.workspace.GitIgnore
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
    // A directory with no recorded context is treated as the root, with an empty relPath and the
    // ROOT ignore stack.
    val listed = TreeAccess.listChildren(app, root.treeUri, docId)
    val parent = model.dirContexts[docId] ?: ShellViewModel.DirContext(relPath = "", stack = IgnoreStack.ROOT)
    // Only a plain file named exactly ".gitignore" adds a rule layer at the parent's relPath;
    // otherwise children inherit the parent's stack unchanged.
    val ignoreChild = listed.firstOrNull { !it.isDir && it.name == ".gitignore" }
    val childStack = ignoreChild?.let { TreeAccess.readSmallText(app, it.uri) }
        ?.let { parent.stack.push(parent.relPath, GitIgnore.parse(it)) }
        ?: parent.stack
    Triple(listed, parent, childStack)
}
