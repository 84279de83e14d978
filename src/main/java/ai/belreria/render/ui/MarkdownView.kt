package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.markdown.Document
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders a full [Document] as a lazy-column of blocks.
 *
 * @param document      parsed AST
 * @param listState     hoisted so parents can scroll programmatically
 * @param readingWidthDp width of the reading column (0 = full width)
 * @param onLink        called when user taps a link with that URL
 * @param resolveImage  maps an image `src` string to a platform-loadable URI
 */
@Composable
fun MarkdownView(
    document: Document,
    listState: LazyListState,
    readingWidthDp: Int,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String,
    modifier: Modifier = Modifier,
) {
    val horizontalPad = 20.dp
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            start = horizontalPad, top = 12.dp, end = horizontalPad, bottom = 96.dp),
    ) {
        // Skipped when empty so no blank item sits above the first block.
        if (document.frontMatter.isNotEmpty()) {
            item(key = "frontmatter") { FrontMatterBlock(document, readingWidthDp) }
        }
        // Block ids must be unique across the list, because LazyColumn rejects duplicate keys.
        items(
            items = document.blocks,
            key = { it.id },   // stable keys -> less recomposition
        ) { block ->
            // Constrain each block to the reading column when a reading width is set
            val blockModifier = if (readingWidthDp > 0) {
                // widthIn comes before fillMaxWidth, so the fill is capped: with readingWidthDp =
                // 680 on a 1000dp-wide column the block is 680dp, and on a 400dp one it stays
                // 400dp.
                Modifier.widthIn(max = readingWidthDp.dp).fillMaxWidth()
            } else {
                // Any readingWidthDp of zero or below lets blocks span the full padded width.
                Modifier.fillMaxWidth()
            }
            BlockView(block, onLink, resolveImage, modifier = blockModifier)
        }
    }
}

/**
 * Renders a plain list of [Block]s as a column. Use inside a host-owned vertical scroll.
 */
@Composable
fun MarkdownBlocks(
    blocks: List<Block>,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // Not lazy, so every block is composed at once.
        blocks.forEach { blk ->
            BlockView(blk, onLink, resolveImage)
        }
    }
}
