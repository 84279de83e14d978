package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.markdown.CalloutKind
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
private fun CalloutView(
    block: Block.Callout,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String,
    modifier: Modifier,
) {
    val accent = calloutColor(block.kind)
    // Order matters: the vertical padding before clip leaves space outside the tinted box, clip
    // before background rounds the tint's corners, and the last padding insets content inside the
    // tint.
    Column(
        modifier = modifier
            .fillMaxWidth().padding(vertical = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(accent.copy(alpha = 0.10f))
            .padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title text carries the meaning, so the icon has no content description.
            Icon(calloutIcon(block.kind), contentDescription = null,
                 tint = accent, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(block.title, color = accent, style = MaterialTheme.typography.titleSmall)
        }
        // With no children, only the title row is drawn.
        block.children.forEach { BlockView(it, onLink, resolveImage) }
    }
}

/** Callout accent colour, picked per kind and per light/dark theme. */
@Composable
private fun calloutColor(kind: CalloutKind): Color {
    // Darkness comes from the theme's background luminance, not the system setting, so a forced
    // light or dark scheme still picks matching accents.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // No else branch, so a new CalloutKind fails to compile until it gets a colour here and an
    // icon below.
    return when (kind) {
        CalloutKind.NOTE -> if (isDark) Color(0xFF82AAFF) else Color(0xFF1976D2)
        CalloutKind.WARNING -> if (isDark) Color(0xFFFBBF24) else Color(0xFFF59E0B)
        CalloutKind.ERROR -> if (isDark) Color(0xFFF87171) else Color(0xFFEF4444)
        // GOTCHA shares WARNING's colours; only the icon tells them apart.
        CalloutKind.GOTCHA -> if (isDark) Color(0xFFFBBF24) else Color(0xFFF59E0B)
        CalloutKind.PATTERN -> if (isDark) Color(0xFF64DFB0) else Color(0xFF45DEC8)
    }
}

/** Material vector shown in a callout's title row. */
private fun calloutIcon(kind: CalloutKind): ImageVector = when (kind) {
    CalloutKind.NOTE -> Icons.Default.Info
    CalloutKind.WARNING -> Icons.Default.Edit
    CalloutKind.ERROR -> Icons.Default.Close
    CalloutKind.GOTCHA -> Icons.Default.Warning
    CalloutKind.PATTERN -> Icons.Default.GridView
}
