/*
 * Turns a parsed markdown Document into Compose UI. MarkdownView places the blocks in a LazyColumn
 * keyed by block id. MarkdownBlocks draws them in a plain Column for a host that already scrolls.
 * Both hand each block to BlockView, which picks a renderer by block type. Quotes, lists, callouts
 * and footnotes call BlockView again for their children, so nesting recurses through that one
 * dispatcher. Math paragraphs, math blocks and diagrams become HTML pages shown in web islands,
 * while the rest is native text, images and tables. Colours come from LocalMarkdownColors, and
 * link taps and image sources go through the caller's onLink and resolveImage callbacks.
 */
package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.markdown.CalloutKind
import ai.belreria.render.markdown.Cell
import ai.belreria.render.markdown.CellAlign
import ai.belreria.render.markdown.CodeHighlighter
import ai.belreria.render.markdown.Document
import ai.belreria.render.markdown.Inline
import ai.belreria.render.ui.theme.LocalMarkdownColors
import ai.belreria.render.web.Html
import ai.belreria.render.web.IslandHtml
import ai.belreria.render.web.WebIsland
import ai.belreria.render.web.ZoomableWebIsland
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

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
    // The same inset goes on both sides. The 96dp bottom padding leaves empty space below the last
    // block.
    val horizontalPad = 20.dp
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            start = horizontalPad, top = 12.dp, end = horizontalPad, bottom = 96.dp),
    ) {
        // The panel is only emitted when the map has entries. Its fixed key "frontmatter" shares
        // one key space with the block ids, and LazyColumn needs every key in the list to be
        // unique.
        if (document.frontMatter.isNotEmpty()) {
            item(key = "frontmatter") { FrontMatterBlock(document, readingWidthDp) }
        }
        // Keying by id keeps each item's remembered state with its block when other blocks are
        // inserted or removed. That state includes the built island HTML, the highlighted code and
        // the diagram's zoom flag. LazyColumn fails if two items share a key.
        items(
            items = document.blocks,
            key = { it.id },   // stable keys -> less recomposition
        ) { block ->
            // Constrain each block to the reading column when a reading width is set
            val blockModifier = if (readingWidthDp > 0) {
                // widthIn caps the width before fillMaxWidth fills it. With a readingWidthDp of
                // 600 on a wide screen the block is 600dp wide. On a narrow screen it just fills
                // what is left after the 20dp side padding.
                Modifier.widthIn(max = readingWidthDp.dp).fillMaxWidth()
            } else {
                // A readingWidthDp of zero, or any negative value, takes this branch.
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
    // Unlike MarkdownView, every block is composed at once. No front matter panel is drawn, and
    // BlockView gets its default Modifier, so blocks have no reading-width cap.
    Column(modifier = modifier.fillMaxWidth()) {
        blocks.forEach { blk ->
            BlockView(blk, onLink, resolveImage)
        }
    }
}

@Composable
private fun BlockView(
    block: Block,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier, which is the reading-width cap when called from MarkdownView, is
    // passed to whichever renderer is chosen. Nested children are later rendered without it and
    // take their parent's width.
    when (block) {
        is Block.Heading -> HeadingView(block, onLink, modifier)
        is Block.Paragraph -> if (block.inlines.any { it is Inline.Math }) {
            // Paragraphs that contain math render in a web island.
            IslandBlock(bodyHtml = Html.block(block), modifier = modifier)
        } else {
            // A paragraph with no math becomes one AnnotatedString from inlinesToAnnotated, which
            // is also where link handling lives. Its 6dp vertical padding is the spacing between
            // paragraphs.
            SelectionContainer(modifier = modifier.fillMaxWidth()) {
                Text(
                    inlinesToAnnotated(block.inlines, onLink),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
        }
        is Block.CodeBlock -> CodeBlockView(block, modifier)
        is Block.Quote -> QuoteView(block, onLink, resolveImage, modifier)
        is Block.ListBlock -> ListBlockView(block, onLink, resolveImage, modifier)
        is Block.Table -> TableView(block, onLink, modifier)
        is Block.ImageBlock -> ImageBlockView(block, resolveImage, modifier)
        is Block.Rule -> HorizontalDivider(
            modifier = modifier.fillMaxWidth().padding(vertical = 20.dp),
            color = LocalMarkdownColors.current.rule,
        )
        is Block.Math -> IslandBlock(bodyHtml = Html.block(block), modifier = modifier)
        is Block.RawHtml -> RawHtmlView(block, modifier)
        is Block.Diagram -> DiagramView(block, modifier)
        is Block.Callout -> CalloutView(block, onLink, resolveImage, modifier)
        is Block.FootnoteDefinition -> FootnoteView(block, onLink, resolveImage, modifier)
    }
}

/**
 * Wraps a body fragment in a full island page for the current island theme. remember is keyed on
 * bodyHtml, theme and withMermaid, so the page is only rebuilt when one of these changes, for
 * example on a theme switch. The two callers in this file leave withMermaid false.
 */
@Composable
private fun IslandBlock(bodyHtml: String, modifier: Modifier, withMermaid: Boolean = false) {
    val theme = rememberIslandTheme()
    val html = remember(bodyHtml, theme, withMermaid) {
        IslandHtml.page(bodyHtml, theme, withMermaid)
    }
    WebIsland(html = html, modifier = modifier.fillMaxWidth().padding(vertical = 6.dp))
}

@Composable
private fun DiagramView(block: Block.Diagram, modifier: Modifier) {
    // zoomed lives in this item's composition, so each diagram has its own full-screen flag.
    var zoomed by remember { mutableStateOf(false) }
    val theme = rememberIslandTheme()
    // The third argument enables the withMermaid path of IslandHtml.page. Because the key is
    // block.id and theme, Html.block runs again only when the id or the theme changes.
    val html = remember(block.id, theme) { IslandHtml.page(Html.block(block), theme, true) }

    // Inline render — tap to open full-screen.
    Box(
        modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable { zoomed = true },
        contentAlignment = Alignment.TopStart,
    ) {
        // One html string feeds both the inline island and the full-screen island, so both show
        // the same page.
        WebIsland(html, Modifier.fillMaxWidth())
    }

    // Full-screen view, closed by dismissing the dialog
    if (zoomed) {
        // usePlatformDefaultWidth = false lets the Surface fill the whole screen instead of the
        // platform's narrower dialog width. A back press or an outside tap calls onDismissRequest,
        // which resets zoomed.
        Dialog(onDismissRequest = { zoomed = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                DiagramViewContent(html, onClose = { zoomed = false })
            }
        }
    }
}

/** The full-screen diagram: its page in a pinch-zoomable island, with a close button on top. */
@Composable
private fun DiagramViewContent(html: String, onClose: () -> Unit) {
    // Box draws its children in order, so the close button comes after the island and sits on top
    // of it at the top-right corner.
    Box(Modifier.fillMaxSize()) {
        ZoomableWebIsland(html, Modifier.fillMaxSize())
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            Icon(Icons.Default.Close, contentDescription = "Close")
        }
    }
}

@Composable
private fun CalloutView(
    block: Block.Callout,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String,
    modifier: Modifier,
) {
    // One accent drives the icon tint, the title colour and, at 10% alpha, the background. The
    // three stay matched for each kind.
    val accent = calloutColor(block.kind)
    // The vertical padding comes before clip and background, so it is an untinted outer margin.
    // The padding after background insets the content inside the tint.
    Column(
        modifier = modifier
            .fillMaxWidth().padding(vertical = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(accent.copy(alpha = 0.10f))
            .padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(calloutIcon(block.kind), contentDescription = null,
                 tint = accent, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(block.title, color = accent, style = MaterialTheme.typography.titleSmall)
        }
        // Children get no modifier of their own and are laid out at the callout's inner width.
        block.children.forEach { BlockView(it, onLink, resolveImage) }
    }
}

// Draws a footnote's index beside its body blocks.
@Composable
private fun FootnoteView(
    block: Block.FootnoteDefinition,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String,
    modifier: Modifier,
) {
    // The number's 6dp top padding matches the 6dp top padding paragraphs get in BlockView. A
    // number beside a paragraph therefore starts level with its first line.
    val md = LocalMarkdownColors.current
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "${block.index}.",
            color = md.quoteText,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp, end = 8.dp),
        )
        // weight(1f) gives the body all the width left after the number, however many digits the
        // number has.
        Column(modifier = Modifier.weight(1f)) {
            for (child in block.children) BlockView(child, onLink, resolveImage)
        }
    }
}

/** The front matter panel, capped to the reading column like the blocks below it. */
@Composable
private fun FrontMatterBlock(document: Document, readingWidthDp: Int) {
    // Applies the same cap rule MarkdownView uses for blocks, so the panel lines up with the
    // content below it.
    FrontMatterView(
        document.frontMatter,
        if (readingWidthDp > 0) Modifier.widthIn(max = readingWidthDp.dp).fillMaxWidth() else Modifier.fillMaxWidth(),
    )
}

/**
 * Renders front matter entries as a small two-column key/value panel,
 * with multiple values joined by commas.
 */
@Composable
private fun FrontMatterView(entries: Map<String, List<String>>, modifier: Modifier) {
  // Entries are drawn in the map's own iteration order. An entry with an empty value list shows
  // its key beside an empty value.
  val colors = LocalMarkdownColors.current
  Column(
    modifier =
      modifier
        .fillMaxWidth()
        .padding(top = 8.dp, bottom = 4.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(colors.codeBackground)
        .padding(horizontal = 14.dp, vertical = 10.dp),
  ) {
    entries.forEach { (key, values) ->
      Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Keys get a fixed 96dp column and wrap inside it when longer, so all values start at the
        // same x position.
        Text(
          text = key,
          style = MaterialTheme.typography.labelMedium,
          color = colors.quoteText,
          modifier = Modifier.width(96.dp),
        )
        Text(
          text = values.joinToString(", "),
          style = MaterialTheme.typography.bodyMedium,
          modifier = Modifier.weight(1f),
        )
      }
    }
  }
}

/** Accent color for each callout kind. */
@Composable
private fun calloutColor(kind: CalloutKind): Color = when (kind) {
  // The when is an expression with no else branch, so every CalloutKind needs a branch here or the
  // code will not compile.
  CalloutKind.NOTE -> Color(0xFF4493F8)
  CalloutKind.TIP -> Color(0xFF3FB950)
  CalloutKind.IMPORTANT -> Color(0xFFAB7DF8)
  CalloutKind.WARNING -> Color(0xFFD29922)
  CalloutKind.CAUTION -> Color(0xFFF85149)
}

/** Info icon for informational callouts, warning icon for warning and caution. */
private fun calloutIcon(kind: CalloutKind): ImageVector = when (kind) {
  // Three kinds share the Info icon and two share the Warning icon. Callouts of the same icon
  // group differ only by the colour from calloutColor.
  CalloutKind.NOTE, CalloutKind.TIP, CalloutKind.IMPORTANT -> Icons.Filled.Info
  CalloutKind.WARNING, CalloutKind.CAUTION -> Icons.Filled.Warning
}

/**
 * Code block: a rounded window with a language label and a copy button above
 * selectable, horizontally scrollable, syntax-highlighted code.
 */
@Composable
private fun CodeBlockView(block: Block.CodeBlock, modifier: Modifier) {
    val colors = LocalMarkdownColors.current
    val clipboard = LocalClipboardManager.current

    // Highlighting is keyed on block.id and colors. It runs again when the palette changes, such
    // as on a theme switch, but not on every recomposition.
    val highlighted: AnnotatedString = remember(block.id, colors) {
        CodeHighlighter.highlight(block.code, block.language, colors.syntax)
    }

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
            // A null language gives an empty label. The label keeps weight(1f) either way, so the
            // copy button stays at the right end.
            Text(
                text = block.language.orEmpty(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = colors.syntax.comment,
            )
            // The clipboard gets block.code wrapped in a plain AnnotatedString, not the
            // highlighted string, so no syntax colours go with the copy.
            IconButton(onClick = { clipboard.setText(AnnotatedString(block.code)) }) {
                Icon(
                    imageVector = AppIcons.Copy,
                    contentDescription = "Copy code",
                    tint = colors.syntax.comment,
                    modifier = Modifier.size(18.dp),
                )
            }
        }

        // horizontalScroll gives the Text unbounded width, so long lines never wrap and the user
        // scrolls sideways instead. The padding comes after the scroll, so it moves together with
        // the text.
        SelectionContainer {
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

// Renders a block quote as a row with a coloured bar beside its child blocks, and copies a code
// block's text to the clipboard.

@Composable
private fun QuoteView(
    block: Block.Quote,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String,
    modifier: Modifier,
) {
    val md = LocalMarkdownColors.current
    // IntrinsicSize.Min makes the row as tall as its content. That gives the bar's fillMaxHeight a
    // bounded height to fill, so the bar spans the whole quote. The row sits inside a vertically
    // scrolling parent, so without it the bar would have no bounded height.
    Row(modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(vertical = 8.dp)) {
        Box(Modifier
            .width(3.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(2.dp))
            .background(md.quoteBar))
        Column(Modifier.padding(start = 14.dp)) {
            block.children.forEach { BlockView(it, onLink = onLink, resolveImage = resolveImage) }
        }
    }
}

/**
 * Puts the block's unstyled source on the clipboard, the same text the copy button in
 * CodeBlockView sets.
 */
private fun copyCodeBlock(clipboard: ClipboardManager, block: Block.CodeBlock) {
    clipboard.setText(AnnotatedString(block.code))
}

// Lays out a list block, with its bullets, numbers or checkboxes and the
// nested blocks of each entry.
@Composable
private fun ListBlockView(
    block: Block.ListBlock,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String,
    modifier: Modifier,
) {
    val md = LocalMarkdownColors.current
    // Tight lists use 4dp around the list and 1dp between items. Loose lists use 8dp and 5dp.
    Column(modifier.fillMaxWidth().padding(vertical = if (block.tight) 4.dp else 8.dp)) {
        block.items.forEachIndexed { index, entry ->
            Row(Modifier.fillMaxWidth().padding(vertical = if (block.tight) 1.dp else 5.dp)) {
                // A non-null checked wins over ordered, so a task item in an ordered list shows a
                // checkbox instead of a number. The local copy is read once and smart-cast to
                // Boolean below.
                val checked = entry.checked
                if (checked != null) {
                    Icon(
                        if (checked) AppIcons.CheckBoxChecked else AppIcons.CheckBoxBlank,
                        contentDescription = if (checked) "Done" else "Not done",
                        modifier = Modifier.padding(top = 7.dp, end = 8.dp).size(18.dp),
                        tint = if (checked) MaterialTheme.colorScheme.primary else md.quoteText,
                    )
                } else if (block.ordered) {
                    // The number is start + index. In a list starting at 3, the third entry shows
                    // "5.". The 24dp minimum width with End alignment keeps short numbers
                    // right-aligned in the same width. Wider numbers widen only their own row.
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
                // The entry's blocks take the width left after the marker. Nested lists recurse
                // through BlockView into this function again.
                Column(Modifier.weight(1f)) {
                    entry.children.forEach { child ->
                        BlockView(child, onLink = onLink, resolveImage = resolveImage)
                    }
                }
            }
        }
    }
}

// Heading composable: picks a typography style by heading level and lays out the heading text
// with its spacing and rule.
@Composable
private fun HeadingView(block: Block.Heading, onLink: (String) -> Unit, modifier: Modifier) {
    // Levels 1 to 5 each get their own style. Level 6, and any value outside 1 to 6, falls through
    // to titleMedium.
    val style = when (block.level) {
        1 -> MaterialTheme.typography.displaySmall
        2 -> MaterialTheme.typography.headlineLarge
        3 -> MaterialTheme.typography.headlineMedium
        4 -> MaterialTheme.typography.headlineSmall
        5 -> MaterialTheme.typography.titleLarge
        else -> MaterialTheme.typography.titleMedium
    }
    // Top spacing is 22dp for levels 1 and 2 and 16dp for deeper levels.
    Column(modifier.fillMaxWidth()) {
        // H1 and H2 get a divider under them; H3+ do not.
        Spacer(Modifier.height(if (block.level <= 2) 22.dp else 16.dp))
        SelectionContainer {
            Text(inlinesToAnnotated(block.inlines, onLink), style = style)
        }
        if (block.level <= 2) {
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = LocalMarkdownColors.current.rule)
        }
        // Every level ends with the same 6dp gap before the next block.
        Spacer(Modifier.height(6.dp))
    }
}

// One table row: fixed-width cells side by side; cells missing from the row render empty.
@Composable
private fun TableRowView(
    cells: List<Cell>,
    columnCount: Int,
    background: Color,
    bold: Boolean,
    onLink: (String) -> Unit,
) {
    // IntrinsicSize.Min makes the row as tall as its tallest cell, so the background covers every
    // cell fully.
    Row(
        modifier =
            Modifier
                .background(background)
                .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each cell is a fixed 180dp, so a 4-column table is 720dp wide whatever the cell text.
        // TableView's horizontal scroll handles any overflow.
        for (col in 0 until columnCount) {
            // Short rows are padded with empty cells. With columnCount 4 and a row of 2 cells,
            // columns 2 and 3 draw an empty string.
            val cell = cells.getOrNull(col)
            val ann = cell?.inlines?.let { inlinesToAnnotated(it, onLink) } ?: AnnotatedString("")
            // Header rows pass bold = true and get titleSmall. Body rows get bodyMedium.
            val style =
                if (bold) {
                    MaterialTheme.typography.titleSmall
                } else {
                    MaterialTheme.typography.bodyMedium
                }
            // A missing cell, or an alignment other than Center or End, is drawn start-aligned.
            val align =
                when (cell?.align) {
                    CellAlign.Center -> TextAlign.Center
                    CellAlign.End -> TextAlign.End
                    else -> TextAlign.Start
                }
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
        // resolveImage runs on every recomposition of this block. Its result goes to Coil
        // unchanged as the model.
        val model = resolveImage(block.destination)
        // An empty alt becomes a null contentDescription, so accessibility services get no
        // description for the image.
        AsyncImage(
            model = model,
            contentDescription = block.alt.ifEmpty { null },
            contentScale = ContentScale.FillWidth,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp)),
        )
        // The caption and its spacer only appear when alt text exists. An image with no alt has
        // nothing below it.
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

// Draws a raw HTML block as selectable monospace text on a code-style background.
@Composable
private fun RawHtmlView(block: Block.RawHtml, modifier: Modifier) {
    // The HTML source is shown as literal text and is never rendered or sent to a web island.
    val md = LocalMarkdownColors.current
    SelectionContainer(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(md.codeBackground)
            .padding(12.dp)
    ) {
        Text(
            text = block.raw,
            style = TextStyle(color = md.quoteText, fontSize = 12.sp, fontFamily = FontFamily.Monospace),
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
    // A table with no header cells and no row cells draws nothing, not even its border.
    if (columnCount == 0) return
    // clip and border come before horizontalScroll, so the rounded border stays fixed while the
    // cells scroll inside it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, md.tableBorder, RoundedCornerShape(8.dp))
            .horizontalScroll(rememberScrollState()),
    ) {
        Column {
            // The header row and its divider are drawn only when the header has cells. It uses the
            // header background and the bold style.
            if (block.header.isNotEmpty()) {
                TableRowView(block.header, columnCount, md.tableHeaderBackground, true, onLink)
                HorizontalDivider(color = md.tableBorder)
            }
            block.rows.forEachIndexed { index, row ->
                TableRowView(row, columnCount, Color.Transparent, false, onLink)
                // Dividers go between rows only. The outer border closes off the bottom of the
                // last row.
                if (index < block.rows.lastIndex) {
                    HorizontalDivider(color = md.tableBorder)
                }
            }
        }
    }
}
