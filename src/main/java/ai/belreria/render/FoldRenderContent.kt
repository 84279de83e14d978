package ai.belreria.render

import ai.belreria.render.data.ReaderSettings
import ai.belreria.render.ui.PaneMode
import ai.belreria.render.ui.ShellScreen
import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.window.layout.WindowMetricsCalculator

/** Window width from which the browser and the document fit side by side without a hinge. */
private const val SIDE_BY_SIDE_MIN_WIDTH_DP = 600

/**
 * The activity's content. A separating hinge, or a window at least [SIDE_BY_SIDE_MIN_WIDTH_DP]
 * wide, puts the browser and the document side by side; a narrower window shows one at a time.
 */
@Composable
fun FoldRenderContent(
    hostActivity: Activity,
    separating: Boolean,
    state: ShellState,
    viewModel: ShellViewModel,
    onFollowLink: (String) -> Unit,
    onUpdateSettings: ((ReaderSettings) -> ReaderSettings) -> Unit,
) {
    val density = LocalDensity.current
    // Keyed on the configuration, so a resize or an unfold measures the window again.
    val widthDp = remember(LocalConfiguration.current, density) {
        val bounds = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(hostActivity).bounds
        with(density) { bounds.width().toDp().value }
    }
    val paneMode = if (separating || widthDp >= SIDE_BY_SIDE_MIN_WIDTH_DP) PaneMode.SideBySide else PaneMode.Overlay
    ShellScreen(state, paneMode, viewModel, onFollowLink, onUpdateSettings)
}
