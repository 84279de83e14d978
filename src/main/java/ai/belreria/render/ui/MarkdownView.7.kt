package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.markdown.CodeHighlighter
import ai.belreria.render.ui.theme.LocalMarkdownColors

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Code block: a rounded window with a language label and a copy button above
 * selectable, horizontally scrollable, syntax-highlighted code.
 */
@Composable
private fun CodeBlockView(block: Block.CodeBlock, modifier: Modifier) {
    val colors = LocalMarkdownColors.current
    val clipboard = LocalClipboardManager.current

    // Highlighting is cached per block id and color set, so it reruns only when one of them
    // changes, such as after a theme switch, and not on every recomposition.
    val highlighted: AnnotatedString = remember(block.id, colors) {
        CodeHighlighter.highlight(block.code, block.language, colors.syntax)
    }

    // Padding comes before clip, so the vertical 10dp stays outside the rounded box. Clip comes
    // before background, so the fill takes the rounded shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.codeBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 2.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null language shows an empty label. The weight pushes the copy button to the end.
            Text(
                text = block.language.orEmpty(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = colors.syntax.comment,
            )
            // This copies the raw code, without the highlight styling.
            IconButton(onClick = { clipboard.setText(AnnotatedString(block.code)) }) {
                Icon(
                    imageVector = AppIcons.copy,
                    contentDescription = "Copy code",
                    tint = colors.syntax.comment,
                    modifier = Modifier.size(18.dp),
                )
            }
        }

        SelectionContainer {
            // Long lines scroll rather than wrap. Padding after the scroll moves with the content.
            Text(
                text = highlighted,
                style = TextStyle(
                    color = colors.codeText,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                ),
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
            )
        }
    }
}
