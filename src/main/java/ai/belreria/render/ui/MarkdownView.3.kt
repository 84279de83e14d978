package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.web.Html
import ai.belreria.render.web.IslandHtml
import ai.belreria.render.web.WebIsland
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
private fun DiagramView(block: Block.Diagram, modifier: Modifier) {
    // Plain remember, so the zoomed state resets after a configuration change.
    var zoomed by remember { mutableStateOf(false) }
    val theme = rememberIslandTheme()
    // Keyed only on block.id and theme, so one page string serves both the inline view and the
    // dialog; a block whose content changes under the same id keeps the old page.
    val html = remember(block.id, theme) { IslandHtml.page(Html.block(block), theme, true) }

    // Inline render — tap to open full-screen.
    Box(
        modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable { zoomed = true },
        contentAlignment = Alignment.TopStart,
    ) {
        WebIsland(html, Modifier.fillMaxWidth())
    }

    // Full-screen view, closed by dismissing the dialog
    if (zoomed) {
        // Turning off the platform default width lets the dialog span the whole screen, so
        // fillMaxSize below is not capped to the narrower default dialog width.
        Dialog(onDismissRequest = { zoomed = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                DiagramViewContent(html, onClose = { zoomed = false })
            }
        }
    }
}
