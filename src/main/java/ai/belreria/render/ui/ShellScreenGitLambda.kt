package ai.belreria.render.ui

import ai.belreria.render.ShellState
import ai.belreria.render.ShellViewModel
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Git panel content for the shell. */
internal class ShellScreenGitLambda(
    private val state: ShellState,
    private val paneMode: PaneMode,
    private val viewModel: ShellViewModel,
    private val gitOpenState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // sideBySide is true only for PaneMode.SideBySide; every other mode passes false. onClose
        // only clears gitOpenState.
        GitPanel(
            git = state.git,
            gitHub = state.gitHub,
            push = state.push,
            sideBySide = paneMode == PaneMode.SideBySide,
            viewModel = viewModel,
            onClose = { gitOpenState.value = false },
        )
    }
}
