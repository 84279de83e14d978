package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.ui.theme.LocalMarkdownColors
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Block-level markdown renderer.
 *
 * Top-level [MarkdownView] is non-lazy: callers place it inside whatever
 * scrollable container they like.
 */
@Composable
fun MarkdownView(
    markdown: String,
    modifier: Modifier = Modifier,
    onLink: (String) -> Unit = {},
) {
    // The text is parsed again only when it changes. A new onLink does not trigger parsing.
    val blocks = remember(markdown) { MarkdownParser.parse(markdown) }
    Column(modifier = modifier.fillMaxWidth()) {
        RenderBlocks(blocks, onLink)
    }
}

@Composable
private fun RenderBlocks(
    blocks: List<Block>,
    onLink: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = LocalSizeTheme.current.block
    // spacedBy puts the gap only between blocks, not before the first or after the last.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(spacing)) {
        blocks.forEach { RenderBlock(it, onLink) }
    }
}

@Composable
private fun RenderBlock(
    block: Block,
    onLink: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    when (block) {
        is Block.Heading -> HeadingView(block, onLink, modifier)
        is Block.Paragraph -> ParagraphView(block, onLink, modifier)
        is Block.CodeBlock -> CodeBlockView(block, modifier)
        is Block.ListBlock -> ListBlockView(block, onLink, modifier)
        // A checklist is rendered as a plain unordered list of its items.
        is Block.Checklist -> ListBlockView(
            Block.ListBlock(ordered = false, start = 1, items = block.items),
            onLink,
            modifier,
        )
        is Block.BlockQuote -> BlockQuoteView(block, onLink, modifier)
        is Block.Table -> TableView(block, onLink, modifier)
        is Block.Math -> MathBlockView(block, modifier)
        is Block.ThematicBreak -> HorizontalDivider(
            modifier = modifier.fillMaxWidth(),
            color = LocalMarkdownColors.current.thematicBreak,
            thickness = 1.dp,
        )
    }
}

@Composable
private fun TableView(
    block: Block.Table,
    onLink: (String) -> Unit,
    modifier: Modifier,
) {
    val md = LocalMarkdownColors.current
    // The widest of the header and all rows decides the column count.
    val columnCount = maxOf(block.header.size, block.rows.maxOfOrNull { it.size } ?: 0)
    // A table with no header cells and no row cells draws nothing, not even the bordered box.
    if (columnCount == 0) return
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, md.tableBorder, RoundedCornerShape(8.dp))
            .horizontalScroll(rememberScrollState()),
    ) {
        Column {
            if (block.header.isNotEmpty()) {
                // Every row gets the same columnCount so the cells can line up across the header
                // and rows.
                TableRowView(block.header, columnCount, md.tableHeaderBackground, true, onLink)
                HorizontalDivider(color = md.tableBorder)
            }
            block.rows.forEachIndexed { index, row ->
                TableRowView(row, columnCount, Color.Transparent, false, onLink)
                // Dividers go only between body rows, never after the last one, so it doesn't
                // double up with the bottom border.
                if (index < block.rows.lastIndex) {
                    HorizontalDivider(color = md.tableBorder)
                }
            }
        }
    }
}
