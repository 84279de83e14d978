/*
 * Renders JSON, YAML and TOML text as a collapsible tree, or as line-numbered source when parsing
 * fails or the user picks Raw. score and parserFor choose a parser from the extension, file name
 * or mime type. Render runs that parser off the main thread and, depending on the outcome, shows
 * TreePane or RawPane under a header with Tree/Raw chips. TreePane keeps a set of expanded paths
 * and one selected path. collectRows flattens the visible nodes into rows for a LazyColumn, and
 * collectMatches searches the whole tree to drive find navigation. The root always has the empty
 * path, so expansion, selection, matches and rows all compare the same path strings.
 */
package ai.belreria.render.format.renderers

import ai.belreria.render.format.DocumentRenderer
import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererHost
import ai.belreria.render.format.data.JsonParser
import ai.belreria.render.format.data.TomlParser
import ai.belreria.render.format.data.TreeBuilder
import ai.belreria.render.format.data.TreeNode
import ai.belreria.render.format.data.ValueKind
import ai.belreria.render.format.data.joinPath
import ai.belreria.render.format.ui.LineDocumentView

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * Collapsible tree view for JSON-family, YAML and TOML files. A file that
 * fails to parse (or a toggle to "Raw") shows the source with line numbers
 * instead.
 */
object TreeDataRenderer : DocumentRenderer {
    override val id = "tree"
    override val payloadKind = PayloadKind.TEXT
    /**
     * Find works in both views: TreePane counts its own matches and reports them to the host,
     * while RawPane passes the host's find state to LineDocumentView.
     */
    override val supportsFind = true

    /**
     * Listing "lock" here is not enough on its own, because score also requires parserFor to
     * return a parser.
     */
    private val extensions = setOf("json", "jsonc", "json5", "geojson", "yaml", "yml", "toml", "lock")

    /**
     * A .lock file whose name is not on the TOML list but whose mime type is application/json
     * still gets JsonParser through the fallback in parserFor, so it scores 105, not 85.
     */
    override fun score(meta: FileMeta): Int = when {
        // A known extension wins only if a parser exists for it, so a .lock file with an unlisted
        // name and no JSON mime type scores 0.
        meta.extension in extensions && parserFor(meta) != null -> 105
        // Reached for any extension outside the set, for example a .txt file served as
        // application/json. parserFor then falls back to JsonParser for it.
        meta.mime == "application/json" -> 85
        else -> 0
    }

    // .lock files get a TOML tree when they are one of the known TOML lockfiles. Any other file
    // with a JSON mime type is read as JSON.
    private fun parserFor(meta: FileMeta): ((String) -> TreeNode)? = when (meta.extension) {
        "json", "jsonc", "json5", "geojson" -> JsonParser::parse
        "yaml", "yml" -> ::parseYaml
        "toml" -> TomlParser::parse
        "lock" -> if (meta.name.lowercase() in setOf("cargo.lock", "poetry.lock", "pdm.lock", "uv.lock")) TomlParser::parse else null
        else -> null
    } ?: if (meta.mime == "application/json") JsonParser::parse else null

    private fun parseYaml(text: String): TreeNode {
        // SafeConstructor builds only standard types such as maps, lists, strings and numbers, and
        // does not build arbitrary classes named by YAML tags.
        val yaml = Yaml(SafeConstructor(LoaderOptions()))
        // Multi-document → list root; single → that document.
        val docs = yaml.loadAll(text).toList()
        // Only exactly one document unwraps. Text holding two documents separated by --- becomes a
        // two-element list, and zero documents also takes the list branch, giving an empty list as
        // the root.
        val root: Any? = if (docs.size == 1) docs[0] else docs
        return TreeBuilder.fromAny("root", root)
    }

    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        val text = doc.text()
        // outcome is null until the first parse finishes, and the parse reruns whenever text
        // changes.
        val outcome by produceState<ParseOutcome?>(null, text) {
            // Parsing runs on Dispatchers.Default, so a large file does not block composition
            // while the tree is built.
            value = withContext(Dispatchers.Default) {
                // Parser exceptions become Failed, and the message falls back to "parse error". A
                // null parser becomes "unsupported format".
                runCatching { parserFor(doc.meta)?.invoke(text) }.fold(
                    onSuccess = { root -> root?.let { ParseOutcome.Ok(it) } ?: ParseOutcome.Failed("unsupported format") },
                    onFailure = { ParseOutcome.Failed(it.message ?: "parse error") },
                )
            }
        }
        // Not keyed on text, so the chosen view survives reparses: after choosing Raw, the raw
        // view stays until Tree is clicked again.
        var rawView by remember { mutableStateOf(false) }
        Column(modifier.fillMaxSize()) {
            // Null both while parsing and after a successful parse. Only a Failed outcome turns
            // the header into an error and forces the raw pane.
            val failed = outcome as? ParseOutcome.Failed
            // Header: status (error vs format) + Tree/Raw toggle.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label comes from the extension, so a file matched by mime type alone shows
                // its own extension here rather than JSON.
                val fmt = doc.meta.extension.uppercase()
                Text(
                    text = if (failed != null) "Not valid $fmt: ${failed.message}" else fmt,
                    modifier = Modifier.weight(1f),
                    color = if (failed != null) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Disabled on failure, so no tree can be requested without a parsed root.
                FilterChip(
                    selected = !rawView && failed == null,
                    onClick = { rawView = false },
                    label = { Text("Tree") },
                    enabled = failed == null,
                )
                Spacer(Modifier.width(6.dp))
                // Shown as selected whenever parsing failed, even if rawView is still false.
                FilterChip(
                    selected = rawView || failed != null,
                    onClick = { rawView = true },
                    label = { Text("Raw") },
                )
            }

            when {
                // While outcome is null, an empty weighted Box holds the space below the header.
                outcome == null -> Box(Modifier.weight(1f), Alignment.TopStart) {}
                // The cast is reached only when outcome is non-null and not Failed.
                !rawView && failed == null -> TreePane((outcome as ParseOutcome.Ok).root, host, Modifier.weight(1f))
                else -> RawPane(text, host, Modifier.weight(1f))
            }
        }
    }

    @Composable
    private fun RawPane(text: String, host: RendererHost, modifier: Modifier) {
        // Split once per text. An empty text still gives one empty line, because "".lines()
        // returns a list with a single empty string.
        val lines = remember(text) { text.lines() }
        LineDocumentView(
            lines = lines,
            styled = { AnnotatedString(lines[it]) },
            wrap = false,
            showLineNumbers = true,
            find = host.find,
            onFindResults = host::onFindResults,
            targetLine = host.targetLine,
            onTargetLineConsumed = host::onTargetLineConsumed,
            listState = rememberLazyListState(),
            modifier = modifier,
        )
    }

    /**
     * Shows the tree for one parsed root and handles expanding, selecting and find navigation over
     * it.
     */
    @Composable
    private fun TreePane(root: TreeNode, host: RendererHost, modifier: Modifier) {
        // Per-document state: root default-open (row "" plus its children), nothing selected.
        var expanded by remember(root) {
            // The root's direct children start expanded, so the first two levels are visible at
            // once. For {a:{x:1}, b:2} the rows are a, x and b.
            mutableStateOf(buildSet {
                add("")
                if (root is TreeNode.Branch) root.children.forEach { add(joinPath("", it)) }
            })
        }
        // An empty selection hides the breadcrumb bar. A new root resets the selection here and
        // the expanded set above.
        var selectedPath by remember(root) { mutableStateOf("") }
        // Flattened rows and the match list are remembered, so they are only
        // recomputed when root, the expanded set or the query changes.
        val rows = remember(root, expanded) {
            buildList { collectRows(this, expanded, root, depth = 0, parentPath = "") }
        }

        // Match set precomputed over the whole tree, collapsed subtrees included.
        val query = host.find?.query
        // Independent of the expanded set, so the hit count stays the same as nodes are collapsed
        // or expanded. A null or empty query gives no matches.
        val allMatches = remember(root, query) {
            val q = query.orEmpty()
            if (q.isEmpty()) {
                emptyList()
            } else {
                buildList { collectMatches(q, this, root, depth = 0, parentPath = "") }
            }
        }
        // Tell the find bar how many hits there are.
        LaunchedEffect(allMatches) { host.onFindResults(allMatches.size) }

        val listState = rememberLazyListState()

        // Find navigation: the active match is expanded to, selected and
        // scrolled into view.
        val activeMatch = host.find?.let { find ->
            allMatches.getOrNull(find.activeIndex.mod(allMatches.size.coerceAtLeast(1)))
        }
        // activeMatch wraps activeIndex with mod: with 5 matches, index -1 becomes 4 and index 5
        // becomes 0. With no matches the divisor is coerced to 1, and getOrNull(0) on the empty
        // list gives null, so this effect does nothing.
        LaunchedEffect(activeMatch) {
            if (activeMatch != null) {
                // Expand every ancestor of the hit so its row is visible.
                val ancestors = activeMatch.indices
                    .filter { activeMatch[it] == '.' || activeMatch[it] == '[' }
                    .map { activeMatch.substring(0, it) }
                // For a hit at a.b[2].c the prefixes are a, a.b and a.b[2]. Adding them changes
                // expanded, which rebuilds rows and in turn triggers the scroll effect below.
                expanded = expanded + ancestors
                selectedPath = activeMatch
            }
        }
        // Keyed on rows as well as the hit, because on the first run the hit's row may not exist
        // yet (index -1). The effect runs again once the expansion above has rebuilt rows.
        LaunchedEffect(activeMatch, rows) {
            val index = rows.indexOfFirst { it.path == activeMatch }
            if (activeMatch != null && index >= 0) listState.animateScrollToItem(index)
        }

        val clipboard = LocalClipboardManager.current
        Column(modifier) {
            // Breadcrumb bar: dotted path of the selected node with a copy button.
            if (selectedPath.isNotEmpty()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = selectedPath,
                        modifier = Modifier
                            .weight(1f)
                            .horizontalScroll(rememberScrollState()),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium.copy(fontFamily = FontFamily.Monospace),
                    )
                    // Copies the path string exactly as shown in the breadcrumb.
                    IconButton(onClick = { clipboard.setText(AnnotatedString(selectedPath)) }) {
                        Icon(Icons.Filled.ContentCopy, contentDescription = "Copy path", modifier = Modifier.size(16.dp))
                    }
                }
            }
            LazyColumn(modifier = Modifier.weight(1f), state = listState) {
                itemsIndexed(rows) { _, row ->
                    TreeRowView(
                        row = row,
                        selected = row.path == selectedPath,
                        isFindHit = row.path == activeMatch,
                    ) {
                        // Clicking a branch toggles its expansion and selects it, while clicking a
                        // leaf only selects it.
                        when {
                            row.node is TreeNode.Branch -> {
                                // Collapsing removes only this path. Descendant paths stay in
                                // expanded, so reopening the branch restores their earlier open or
                                // closed state.
                                expanded = if (row.expanded) expanded - row.path else expanded + row.path
                                selectedPath = row.path
                            }
                            else -> selectedPath = row.path
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun TreeRowView(row: TreeRow, selected: Boolean, isFindHit: Boolean, onClick: () -> Unit) {
        val node = row.node
        // The find highlight takes priority over the selection colour. After navigation the hit
        // row is also the selected row, and it shows the find colour.
        val bg = when {
            isFindHit -> MaterialTheme.colorScheme.tertiaryContainer
            selected -> MaterialTheme.colorScheme.surfaceVariant
            else -> Color.Transparent
        }
        // Rows start at depth 1, so the indent is 8 + (depth - 1) * 18 dp: depth 1 gives 8dp and
        // depth 3 gives 44dp.
        Row(
            Modifier
                .fillMaxWidth()
                .background(bg, RoundedCornerShape(4.dp))
                .clickable(onClick = onClick)
                .padding(start = (8 + (row.depth - 1) * 18).dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leaves get a blank in the same 16dp column as the arrows, so the keys of leaves and
            // branches line up.
            Text(
                text = if (node !is TreeNode.Branch) " " else if (row.expanded) "▾" else "▸",
                modifier = Modifier.width(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = node.key,
                color = MaterialTheme.colorScheme.primary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace),
            )
            Spacer(Modifier.width(10.dp))
            when (node) {
                is TreeNode.Branch -> {
                    // Arrays show their element count in brackets and objects in braces; for
                    // example, a three-element array shows [3].
                    val summary = if (node.isArray) "[${node.children.size}]" else "{${node.children.size}}"
                    Text(
                        text = summary,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                is TreeNode.Leaf -> Text(
                    text = if (node.kind == ValueKind.STRING) "\"${node.value}\"" else node.value,
                    color = when (node.kind) {
                        // This when is used as an expression with no else branch, so it must cover
                        // every ValueKind. A new kind will not compile until it gets a colour
                        // here.
                        ValueKind.STRING -> Color(0xFF2E7D46)
                        ValueKind.NUMBER -> Color(0xFFB2560D)
                        ValueKind.BOOL -> Color(0xFF9A2E9E)
                        ValueKind.DATE -> Color(0xFF2B6CB0)
                        ValueKind.NULL -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                    },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                )
            }
        }
    }

    // Depth-first flattening honoring the expanded set. Depth 0 is the (hidden)
    // root; children start at depth 1.
    private fun collectRows(out: MutableList<TreeRow>, expanded: Set<String>, node: TreeNode, depth: Int, parentPath: String) {
        // Depth-0 row IS the root — its key is a generated "root" label, not a
        // child key, so using it as path segment would yield "root.<child>".
        // Give the root the canonical empty path (it is never added to rows).
        val path = if (depth == 0) "" else joinPath(parentPath, node)
        // Membership is tested for the root too, but the depth-0 checks below make the root
        // visible and recursed regardless of it.
        val isExpanded = path in expanded
        if (depth > 0) out.add(TreeRow(node = node, depth = depth, path = path, expanded = isExpanded))
        // A collapsed branch still gets its own row but contributes no child rows.
        if (node is TreeNode.Branch && (depth == 0 || isExpanded)) {
            node.children.forEach { collectRows(out, expanded, it, depth + 1, path) }
        }
    }

    // A node matches if the query hits its key or (leaf) its value, searching
    // the full tree ignoring collapse.
    private fun collectMatches(query: String, hits: MutableList<String>, node: TreeNode, depth: Int, parentPath: String) {
        // The same path rule as collectRows, so each hit string equals the path of its row once
        // all its ancestors are expanded.
        val path = if (depth == 0) "" else joinPath(parentPath, node)
        // Key and value are joined with a space, so a branch is matched by its key alone. A query
        // such as "port 80" can also match across the key port and the value 80.
        val hay = "${node.key} ${(node as? TreeNode.Leaf)?.value ?: ""}"
        // The root at depth 0 is never a hit, because it has no row to select or scroll to.
        if (depth > 0 && hay.contains(query, ignoreCase = true)) hits.add(path)
        // Children are visited in the same pre-order as collectRows, so stepping through
        // activeIndex visits hits in document order.
        if (node is TreeNode.Branch) node.children.forEach { collectMatches(query, hits, it, depth + 1, path) }
    }
}
