package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.markdown.Cell
import ai.belreria.render.markdown.CellAlign
import ai.belreria.render.ui.theme.LocalMarkdownColors

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

// One table row: fixed-width cells side by side; cells missing from the row render empty.
@Composable
private fun TableRowView(
    cells: List<Cell>,
    columnCount: Int,
    background: Color,
    bold: Boolean,
    onLink: (String) -> Unit,
) {
    // The row takes the intrinsic height of its tallest cell, so the background spans the whole
    // row.
    Row(
        modifier =
            Modifier
                .background(background)
                .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Loops to columnCount rather than cells.size, so short rows are padded with empty cells
        // and any cells beyond columnCount are dropped.
        for (col in 0 until columnCount) {
            val cell = cells.getOrNull(col)
            // A missing cell still renders empty text so its column keeps its width.
            val ann = cell?.inlines?.let { inlinesToAnnotated(it, onLink) } ?: AnnotatedString("")
            val style =
                if (bold) {
                    MaterialTheme.typography.titleSmall
                } else {
                    MaterialTheme.typography.bodyMedium
                }
            val align =
                when (cell?.align) {
                    CellAlign.CENTER -> TextAlign.Center
                    CellAlign.END -> TextAlign.End
                    else -> TextAlign.Start
                }
            // Every cell is a fixed 180dp wide, padding included, so columns line up across rows
            // that are laid out independently. Three columns make a 540dp row with 156dp of text
            // width per cell.
            Text(
                text = ann,
                style = style,
                textAlign = align,
                modifier =
                    Modifier
                        .width(180.dp)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
            )
        }
    }
}

// ---------- Image ----------

@Composable
private fun ImageBlockView(
    block: Block.ImageBlock,
    resolveImage: (String) -> String,
    modifier: Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        val model = resolveImage(block.destination)
        // An empty alt becomes a null content description, so no blank label is announced.
        AsyncImage(
            model = model,
            contentDescription = block.alt.ifEmpty { null },
            contentScale = ContentScale.FillWidth,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp)),
        )
        // The caption and its spacer appear only when alt text exists.
        if (block.alt.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = block.alt,
                style = MaterialTheme.typography.bodySmall,
                color = LocalMarkdownColors.current.quoteText,
                textAlign = TextAlign.Center,
            )
        }
    }
}
