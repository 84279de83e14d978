/*
 * Renders a heading outline as a lazily built list, or a short message when there are no headings.
 * Each row shows the heading's inlines flattened to plain text and, when its breadcrumb has more
 * than one element, a small monospace trail beneath it. Tapping a row hands its entry back through
 * onSelect. The pane keeps no state of its own, so the highlight follows whatever active block
 * index the host passes in.
 */
package ai.belreria.render.ui

import ai.belreria.render.markdown.plainText
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Outline pane listing the document's headings as a plain Compose tree, so it
 * can be hosted in any container.
 *
 * Rows are indented by each heading's level relative to the shallowest
 * heading in [entries]; the row whose block matches [activeBlockIndex] is
 * highlighted.
 */
@Composable
public fun OutlinePane(
    entries: List<OutlineEntry>,
    activeBlockIndex: Int,
    onSelect: (OutlineEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This check must come before minOf, which throws NoSuchElementException on an empty list.
    if (entries.isEmpty()) {
        Column(modifier.fillMaxSize().padding(20.dp)) {
            Text(
                text = "No headings in this document.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        return
    }
    // For example, with levels 2, 3 and 4, minLevel is 2 and the start paddings are 16, 32 and 48
    // dp.
    val minLevel = entries.minOf { it.heading.level }
    LazyColumn(modifier.fillMaxSize()) {
        // Heading ids serve as list keys, so they must be unique across entries, because
        // LazyColumn rejects duplicate keys.
        items(entries, key = { it.heading.id }) { entry ->
            val highlighted = entry.blockIndex == activeBlockIndex
            // The clickable modifier comes before background and padding, so the tap target spans
            // the full row, including the indent.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { onSelect(entry) })
                    .background(
                        if (highlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        else MaterialTheme.colorScheme.surface,
                    )
                    .padding(
                        start = 16.dp + 16.dp * (entry.heading.level - minLevel),
                        end = 16.dp,
                        top = 8.dp,
                        bottom = 8.dp,
                    ),
            ) {
                // Levels 1 and 2 render bold and deeper levels semibold.
                Text(
                    text = entry.heading.inlines.plainText,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (entry.heading.level <= 2) FontWeight.Bold else FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The trail drops the breadcrumb's last element, so ["Intro", "Setup", "Install"]
                // shows "Intro / Setup", and a one-element breadcrumb shows nothing.
                if (entry.breadcrumb.size > 1) {
                    Text(
                        text = entry.breadcrumb.dropLast(1).joinToString(" / "),
                        style = TextStyle(
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.sp,
                            letterSpacing = 0.4.sp,
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
