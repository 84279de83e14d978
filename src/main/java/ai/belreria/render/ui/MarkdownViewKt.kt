package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.ui.theme.LocalMarkdownColors
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Heading composable: picks a typography style by heading level and lays out the heading text
// with its spacing and rule.
@Composable
private fun HeadingView(block: Block.Heading, onLink: (String) -> Unit, modifier: Modifier) {
    // Any level other than 1 to 5, including 6, 0 or a negative value, falls through to
    // titleMedium, so an unexpected level still renders.
    val style = when (block.level) {
        1 -> MaterialTheme.typography.displaySmall
        2 -> MaterialTheme.typography.headlineLarge
        3 -> MaterialTheme.typography.headlineMedium
        4 -> MaterialTheme.typography.headlineSmall
        5 -> MaterialTheme.typography.titleLarge
        else -> MaterialTheme.typography.titleMedium
    }
    Column(modifier.fillMaxWidth()) {
        // H1 and H2 get a divider under them; H3+ do not.
        Spacer(Modifier.height(if (block.level <= 2) 22.dp else 16.dp))
        // Only the heading text is selectable; the spacers and divider sit outside the selection.
        SelectionContainer {
            Text(inlinesToAnnotated(block.inlines, onLink), style = style)
        }
        if (block.level <= 2) {
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = LocalMarkdownColors.current.rule)
        }
        // This bottom gap applies at every level, and comes after the divider for H1 and H2.
        Spacer(Modifier.height(6.dp))
    }
}
