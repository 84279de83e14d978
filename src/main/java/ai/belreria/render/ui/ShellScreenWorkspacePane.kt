package ai.belreria.render.ui

import ai.belreria.render.ShellState
import ai.belreria.render.ShellViewModel
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Workspace sidebar content for the pane branch of the shell.
 */
internal class ShellScreenWorkspacePane(
    private val state: ShellState,
    private val viewModel: ShellViewModel,
    private val browsingState: MutableState<Boolean>,
    private val openTree: ManagedActivityResultLauncher<Uri?, Uri?>,
) {

    /**
     * onOpenTree launches openTree with a null input, so no initial Uri is handed to its contract.
     */
    @Composable
    operator fun invoke(paneModifier: Modifier) {
        // Callbacks built under remember(viewModel) keep one instance across recompositions and
        // are rebuilt only when viewModel changes. The open callbacks that also write
        // browsingState are not remembered.
        WorkspacePane(
            workspaceName = state.workspace?.name,
            tree = state.tree,
            showIgnored = state.showIgnored,
            grep = state.grep,
            favorites = state.favorites,
            recents = state.recents,
            onOpenPath = remember(viewModel) { WorkspacePaneRef1(viewModel) },
            onToggleIgnored = remember(viewModel) { WorkspacePaneRef2(viewModel) },
            // Opening anything from the sidebar ends browse mode.
            onRowOpen = { row ->
                viewModel.openFromTree(row)
                browsingState.value = false
            },
            onCollapse = remember(viewModel) { WorkspacePaneRef4(viewModel) },
            onRefresh = remember(viewModel) { WorkspacePaneRef5(viewModel) },
            onClose = remember(viewModel) { WorkspacePaneRef6(viewModel) },
            onOpenTree = { openTree.launch(null) },
            onCreate = remember(viewModel) { WorkspacePaneRef8(viewModel) },
            onDelete = remember(viewModel) { WorkspacePaneRef9(viewModel) },
            onSync = remember(viewModel) { WorkspacePaneRef10(viewModel) },
            onClear = remember(viewModel) { WorkspacePaneRef11(viewModel) },
            onGrepHit = { hit ->
                viewModel.openGrepHit(hit)
                browsingState.value = false
            },
            onFileOpen = { ref ->
                viewModel.open(ref.uri, false)
                browsingState.value = false
            },
            paneModifier = paneModifier,
        )
    }
}
