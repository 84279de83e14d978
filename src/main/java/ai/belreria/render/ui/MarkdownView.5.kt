package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.ui.theme.LocalMarkdownColors
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws a footnote's index beside its body blocks.
@Composable
private fun FootnoteView(
    block: Block.FootnoteDefinition,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String,
    modifier: Modifier,
) {
    val md = LocalMarkdownColors.current
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Rows align to the top, so the top padding shifts the small index down toward the body's
        // first line.
        Text(
            "${block.index}.",
            color = md.quoteText,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp, end = 8.dp),
        )
        // Weight gives the body all width left after the index, so wrapped lines stay indented
        // past the number.
        Column(modifier = Modifier.weight(1f)) {
            // If children is empty, only the index is drawn.
            for (child in block.children) BlockView(child, onLink, resolveImage)
        }
    }
}
