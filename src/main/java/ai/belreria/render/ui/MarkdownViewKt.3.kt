package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.ui.theme.LocalMarkdownColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a raw HTML block as selectable monospace text on a code-style background.
@Composable
private fun RawHtmlView(block: Block.RawHtml, modifier: Modifier) {
    val md = LocalMarkdownColors.current
    // Modifier order matters here: the outer vertical padding stays outside the rounded background
    // as spacing between blocks, clip comes before background so the corners are rounded, and the
    // final padding insets the text.
    SelectionContainer(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(md.codeBackground)
            .padding(12.dp)
    ) {
        // The markup is shown verbatim as text; nothing in it is interpreted as HTML.
        Text(
            text = block.raw,
            style = TextStyle(color = md.quoteText, fontSize = 12.sp, fontFamily = FontFamily.Monospace),
        )
    }
}
