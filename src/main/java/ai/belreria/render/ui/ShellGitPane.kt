package ai.belreria.render.ui

import ai.belreria.render.ShellState
import ai.belreria.render.ShellViewModel
import androidx.compose.runtime.Composable

/** Git panel content for the shell. */
@Composable
internal fun ShellGitPane(
    state: ShellState,
    paneMode: PaneMode,
    viewModel: ShellViewModel,
    onBack: () -> Unit,
) {
    // sideBySide is true only for PaneMode.SideBySide; every other mode passes false. onClose
    // only calls onBack.
    GitPanel(
        git = state.git,
        gitHub = state.gitHub,
        push = state.push,
        sideBySide = paneMode == PaneMode.SideBySide,
        viewModel = viewModel,
        onClose = onBack,
    )
}
