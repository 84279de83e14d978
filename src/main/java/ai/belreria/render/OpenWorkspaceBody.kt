package ai.belreria.render

import ai.belreria.render.workspace.TreeAccess
import ai.belreria.render.workspace.WorkspaceRoot

import android.app.Application
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/** Register a tree as the active workspace, persist it, and refresh its tree. */
internal suspend fun ShellViewModel.openWorkspaceBody(treeUri: Uri, app: Application) {
    // The root name lookup runs on the IO dispatcher.
    val name = withContext(Dispatchers.IO) { TreeAccess.rootName(app, treeUri) }
    val root = WorkspaceRoot(treeUri, name)
    store.activeWorkspace = root
    // Grep state is replaced with a fresh one so hits from the previous workspace don't carry
    // over.
    _state.update {
        it.copy(
            workspace = root,
            grep = GrepState(),
        )
    }
    refreshWorkspaceTree(root)
}
