package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.ui.theme.LocalMarkdownColors
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Lays out a list block, with its bullets, numbers or checkboxes and the
// nested blocks of each entry.
@Composable
private fun ListBlockView(
    block: Block.ListBlock,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String?,
    modifier: Modifier,
) {
    val md = LocalMarkdownColors.current
    // Tight lists get less space around the list and between entries.
    Column(modifier.fillMaxWidth().padding(vertical = if (block.tight) 4.dp else 8.dp)) {
        block.items.forEachIndexed { index, entry ->
            Row(Modifier.fillMaxWidth().padding(vertical = if (block.tight) 1.dp else 5.dp)) {
                val checked = entry.checked
                // A non-null checked marks a task item, and the checkbox takes the place of the
                // number or bullet even in an ordered list.
                if (checked != null) {
                    Icon(
                        if (checked) AppIcons.CheckBoxChecked else AppIcons.CheckBoxBlank,
                        contentDescription = if (checked) "Done" else "Not done",
                        modifier = Modifier.padding(top = 7.dp, end = 8.dp).size(18.dp),
                        tint = if (checked) MaterialTheme.colorScheme.primary else md.quoteText,
                    )
                } else if (block.ordered) {
                    // Numbers count up from the list's start, so start 3 gives "3.", "4.", "5.".
                    // Right-aligned in a minimum width, the markers line up across entries.
                    Text(
                        "${block.start + index}.",
                        color = md.quoteText,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.End,
                        modifier = Modifier.padding(top = 6.dp, end = 10.dp).widthIn(min = 24.dp),
                    )
                } else {
                    Text(
                        "•",
                        color = md.quoteText,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(start = 4.dp, top = 6.dp, end = 12.dp),
                    )
                }
                // The weight gives the entry all width left after the marker, so long text wraps
                // beside it.
                Column(Modifier.weight(1f)) {
                    // Children go back through BlockView, so nested lists and other blocks render
                    // inside the entry.
                    entry.children.forEach { child ->
                        BlockView(child, onLink = onLink, resolveImage = resolveImage)
                    }
                }
            }
        }
    }
}
