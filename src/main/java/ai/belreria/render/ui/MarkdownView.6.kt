package ai.belreria.render.ui

import ai.belreria.render.markdown.CalloutKind
import ai.belreria.render.ui.theme.LocalMarkdownColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Renders front matter entries as a small two-column key/value panel,
 * with multiple values joined by commas.
 */
@Composable
private fun FrontMatterView(entries: Map<String, List<String>>, modifier: Modifier) {
  val colors = LocalMarkdownColors.current
  // Clipping before the background rounds the panel's fill. The first padding stays outside the
  // rounded box as spacing, and the second pads the content inside it.
  Column(
    modifier =
      modifier
        .fillMaxWidth()
        .padding(top = 8.dp, bottom = 4.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(colors.codeBackground)
        .padding(horizontal = 14.dp, vertical = 10.dp),
  ) {
    // Rows follow the map's iteration order. An empty map still draws the padded, empty panel.
    entries.forEach { (key, values) ->
      Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // The fixed 96dp width lines keys up across rows. Longer keys wrap rather than widen the
        // column.
        Text(
          text = key,
          style = MaterialTheme.typography.labelMedium,
          color = colors.quoteText,
          modifier = Modifier.width(96.dp),
        )
        // Weight gives the values all width left after the key column, so long joined values wrap
        // inside their own column.
        Text(
          text = values.joinToString(", "),
          style = MaterialTheme.typography.bodyMedium,
          modifier = Modifier.weight(1f),
        )
      }
    }
  }
}

/** Accent color for each callout kind. */
@Composable
private fun calloutColor(kind: CalloutKind): Color = when (kind) {
  // These fixed, fully opaque colors do not follow LocalMarkdownColors.
  CalloutKind.NOTE -> Color(0xFF4493F8)
  CalloutKind.TIP -> Color(0xFF3FB950)
  CalloutKind.IMPORTANT -> Color(0xFFAB7DF8)
  CalloutKind.WARNING -> Color(0xFFD29922)
  CalloutKind.CAUTION -> Color(0xFFF85149)
}

/** Info icon for informational callouts, warning icon for warning and caution. */
private fun calloutIcon(kind: CalloutKind): ImageVector = when (kind) {
  // With no else branch, a new CalloutKind will not compile until it is mapped here and in
  // calloutColor.
  CalloutKind.NOTE, CalloutKind.TIP, CalloutKind.IMPORTANT -> Icons.Filled.Info
  CalloutKind.WARNING, CalloutKind.CAUTION -> Icons.Filled.Warning
}
