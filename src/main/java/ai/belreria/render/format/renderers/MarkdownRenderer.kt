/*
 * Parses Markdown text off the main thread and shows it in MarkdownView, with a heading outline
 * sheet, a saved scroll position, find-in-document and standalone HTML export. Render shows a
 * spinner until the parse finishes. It then derives the outline and per-block plain text from the
 * same parsed Document. Outline entries, anchor links, restored scroll and find matches all use
 * list positions shifted by the front matter item, so they all address the same LazyList. score
 * prefers a Markdown extension over a Markdown MIME type.
 */
package ai.belreria.render.format.renderers

import ai.belreria.render.R
import ai.belreria.render.data.ReaderPrefs
import ai.belreria.render.format.DocumentRenderer
import ai.belreria.render.format.ExportableRenderer
import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererHost
import ai.belreria.render.markdown.Block
import ai.belreria.render.markdown.Document
import ai.belreria.render.markdown.MarkdownParser
import ai.belreria.render.ui.MarkdownView
import ai.belreria.render.ui.OutlineEntry
import ai.belreria.render.ui.OutlinePane
import ai.belreria.render.web.ExportHtml

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** File extensions treated as Markdown. */
private val markdownExtensions = setOf("md", "markdown", "mdown", "mkd", "mdx")

/** Plain-text projection of a block. */
private fun plainOf(block: Block): String = when (block) {
    is Block.Heading -> block.plainText
    is Block.Paragraph -> MarkdownParser.plainTextOf(block.inlines)
    is Block.CodeBlock -> block.code
    is Block.Quote -> block.children.joinToString(" ") { plainOf(it) }
    is Block.ListBlock -> block.items.joinToString(" ") { item ->
        item.children.joinToString(" ") { plainOf(it) }
    }
    is Block.Table -> (listOf(block.header) + block.rows).joinToString(" ") { row ->
        row.joinToString(" ") { cell -> MarkdownParser.plainTextOf(cell.inlines) }
    }
    is Block.ImageBlock -> block.alt
    is Block.Rule -> ""
    is Block.RawHtml -> block.raw
    is Block.Math -> block.tex
    is Block.Diagram -> block.source
    is Block.Callout -> block.title + " " + block.children.joinToString(" ") { plainOf(it) }
    is Block.FootnoteDefinition -> block.children.joinToString(" ") { plainOf(it) }
}

/** Rich reader for Markdown files. */
object MarkdownRenderer : DocumentRenderer, ExportableRenderer {

    override val id = "markdown"
    override val payloadKind = PayloadKind.TEXT
    override val supportsFind = true

    /**
     * A Markdown extension scores 110, above the 90 that PlainTextRenderer gives .txt files; a
     * Markdown MIME type with some other extension scores 80.
     */
    override fun score(meta: FileMeta): Int = when {
        meta.extension in markdownExtensions -> 110
        meta.mime == "text/markdown" || meta.mime == "text/x-markdown" -> 80
        else -> 0
    }

    /**
     * Parses doc.text() on the calling thread; relative URIs in the output are resolved through
     * host.resolveRelative.
     */
    @Throws(IOException::class)
    override fun exportHtml(context: Context, doc: OpenDocument, host: RendererHost): String {
        val document = MarkdownParser.parse(doc.text())
        return ExportHtml.standalone(context, document, doc.meta.name) { uri -> host.resolveRelative(uri) }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        val raw = doc.text()
        // The parse runs on Dispatchers.Default and is restarted when raw changes. Because
        // produceState's state is not keyed, the previous Document stays in place while the new
        // text is parsed.
        val document by produceState<Document?>(null, raw) {
            value = withContext(Dispatchers.Default) { MarkdownParser.parse(raw) }
        }
        val parsed = document
        // Only the first parse shows the spinner. The early return means the remember and effect
        // calls below only join the composition once a Document exists.
        if (parsed == null) {
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return
        }

        val scope = rememberCoroutineScope()
        val listState = rememberLazyListState()
        val context = LocalContext.current
        val prefs = remember { ReaderPrefs(context) }
        var outlineOpen by remember { mutableStateOf(false) }

        // MarkdownView lists the front matter as an item of its own above the blocks, so a block's
        // list position, which scrollToItem takes, is its index in parsed.blocks plus this.
        val first = if (parsed.frontMatter.isNotEmpty()) 1 else 0
        // Each heading keeps its list position; its breadcrumb is the trail of open headings above it.
        val outline = remember(parsed) {
            // trail is the stack of open headings: each heading first drops every entry of equal
            // or deeper level. For H1 "A", H2 "B", H3 "C", H2 "D", the breadcrumb for D is [A, D].
            val trail = mutableListOf<Block.Heading>()
            parsed.blocks.mapIndexedNotNull { index, block ->
                (block as? Block.Heading)?.let {
                    trail.removeAll { open -> open.level >= it.level }
                    trail += it
                    // The stored blockIndex is already a list position (first + index), so it can
                    // go straight to scrollToItem.
                    OutlineEntry(it, first + index, trail.map { open -> open.plainText })
                }
            }
        }

        // Restore scroll position once per document, then persist as the user scrolls.
        val uri = doc.uri
        // Keyed on parsed, so a reparse also restores again. The saved index is a list position;
        // one outside 0 until first + block count, as after the file shrank, is ignored.
        LaunchedEffect(parsed) {
            val (index, offset) = prefs.scrollPosition(doc.uri)
            if (index in 0 until first + parsed.blocks.size) listState.scrollToItem(index, offset)
        }
        // Every distinct (index, offset) pair is written while scrolling, in the same
        // list-position space the restore above reads.
        LaunchedEffect(listState, uri) {
            snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
                .distinctUntilChanged()
                .collect { (index, offset) -> prefs.setScrollPosition(doc.uri, index, offset) }
        }

        // Find-in-document matching by block index.
        val blockTexts = remember(parsed) { parsed.blocks.map { plainOf(it) } }
        // Each block counts once however often the query occurs in it, matched case-insensitively.
        // A missing or empty query gives no matches, and results are list positions.
        val matches = remember(host.find?.query, blockTexts) {
            val query = host.find?.query.orEmpty()
            if (query.isEmpty()) emptyList()
            else blockTexts.withIndex().filter { it.value.contains(query, ignoreCase = true) }.map { first + it.index }
        }
        // The count is reported only while find is open.
        LaunchedEffect(matches) {
            if (host.find != null) host.onFindResults(matches.size)
        }
        LaunchedEffect(host.find?.activeIndex, matches) {
            val find = host.find ?: return@LaunchedEffect
            // activeIndex wraps with mod: with 3 matches, -1 gives 2 and 4 gives 1. With no
            // matches the divisor is coerced to 1 so mod cannot divide by zero, getOrNull returns
            // null, and nothing scrolls.
            val active = matches.getOrNull(find.activeIndex.mod(matches.size.coerceAtLeast(1))) ?: return@LaunchedEffect
            listState.animateScrollToItem(active)
        }

        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            MarkdownView(
                document = parsed,
                listState = listState,
                readingWidthDp = host.readingWidthDp,
                onLink = { target -> followLink(outline, host, scope, listState, target) },
                resolveImage = host::resolveRelative,
                modifier = Modifier.fillMaxSize(),
            )
            // The outline button appears only when the document has at least one heading.
            if (outline.isNotEmpty()) {
                SmallFloatingActionButton(
                    onClick = { outlineOpen = true },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(16.dp),
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Icon(Icons.AutoMirrored.Outlined.ViewList, stringResource(R.string.render_content_outline))
                }
            }
        }

        if (outlineOpen) {
            ModalBottomSheet(
                onDismissRequest = { outlineOpen = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            ) {
                // activeBlockIndex is the first visible list position, the same space as each
                // entry's blockIndex.
                OutlinePane(
                    entries = outline,
                    activeBlockIndex = listState.firstVisibleItemIndex,
                    onSelect = { entry ->
                        scope.launch { listState.animateScrollToItem(entry.blockIndex) }
                        outlineOpen = false
                    },
                    modifier = Modifier.height(480.dp),
                )
            }
        }
    }

    /**
     * A "#" link scrolls to the first heading whose anchor equals the fragment, ignoring case, and
     * does nothing if none matches. Every other target is handed to host.onLink.
     */
    private fun followLink(
        outline: List<OutlineEntry>,
        host: RendererHost,
        scope: CoroutineScope,
        listState: LazyListState,
        target: String,
    ) {
        if (target.startsWith("#")) {
            val anchor = target.removePrefix("#")
            outline.firstOrNull { it.heading.anchor.equals(anchor, ignoreCase = true) }?.let { entry ->
                scope.launch { listState.animateScrollToItem(entry.blockIndex) }
            }
        } else {
            host.onLink(target)
        }
    }
}
