package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.ui.theme.LocalMarkdownColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

// This file shows part of the MarkdownView top-level declarations. This part renders a block quote
// as a row with a coloured bar beside its child blocks, and copies a code block's text to the clipboard.
// Members used here, declared in other parts:
// fun BlockView(block: Block, onLink: (String) -> Unit, resolveImage: (String) -> String, modifier: Modifier = Modifier)

@Composable
private fun QuoteView(
    block: Block.Quote,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String,
    modifier: Modifier,
) {
    val md = LocalMarkdownColors.current
    // IntrinsicSize.Min gives the row a bounded height equal to its tallest child, so the bar's
    // fillMaxHeight spans exactly the quoted content.
    Row(modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(vertical = 8.dp)) {
        // Clip comes before background so the bar is painted with rounded corners.
        Box(Modifier
            .width(3.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(2.dp))
            .background(md.quoteBar))
        Column(Modifier.padding(start = 14.dp)) {
            // Children get the default Modifier; the caller's modifier applies only to the outer
            // row.
            block.children.forEach { BlockView(it, onLink = onLink, resolveImage = resolveImage) }
        }
    }
}

private fun copyCodeBlock(clipboard: ClipboardManager, block: Block.CodeBlock) {
    // Only the raw code text is copied, with no styling.
    clipboard.setText(AnnotatedString(block.code))
}
