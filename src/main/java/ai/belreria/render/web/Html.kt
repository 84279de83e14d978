/*
 * Turns parsed Markdown blocks into one HTML string. The entry points `block` and `blocks` fill a
 * StringBuilder through `appendBlock`, which picks markup by block type and calls itself on the
 * children of quotes, callouts, list items and footnotes. It hands inline runs to `appendInlines`
 * and table cells to `appendCell`. Text, code, TeX, labels and URLs from the document pass through
 * `escape` before they are appended, and image destinations first go through the caller's
 * `resolve`. `hasDiagrams` walks the same containers to report whether a diagram is present.
 */
package ai.belreria.render.web

import ai.belreria.render.markdown.Block
import ai.belreria.render.markdown.CellAlign
import ai.belreria.render.markdown.Document
import ai.belreria.render.markdown.Inline

/**
 * Markdown blocks as HTML, for the math and diagram islands ([IslandHtml]) and the export page
 * ([ExportHtml]). Math is left as TeX in `.math-inline` / `.math-display` and diagrams as
 * `pre.mermaid` source, for the page's KaTeX and Mermaid scripts to render; raw HTML blocks are
 * shown as source, as the reader shows them.
 */
object Html {
    /**
     * Replaces five characters with entities so the text can sit in element content or in a
     * single- or double-quoted attribute without ending it. For example, `a<"b"` becomes
     * `a&lt;&quot;b&quot;`. The capacity `text.length` is only a starting size, and the builder
     * grows as entities are added.
     */
    fun escape(text: String): String = buildString(text.length) {
        for (c in text) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }

    /** One block, with image references left as written. */
    fun block(block: Block): String = blocks(listOf(block)) { it }

    /** The blocks in order; [resolve] maps each image reference to the `src` to emit. */
    fun blocks(blocks: List<Block>, resolve: (String) -> String): String =
        buildString { for (b in blocks) appendBlock(b, resolve) }

    /** The front matter as a key/value panel; empty when there is none. */
    fun frontMatter(entries: Map<String, List<String>>): String = if (entries.isEmpty()) "" else buildString {
        // Each key becomes one row, and its values are joined before escaping. For example, `tags`
        // with values `a` and `b` gives a row with the key `tags` and the text `a, b`.
        append("<div class=\"frontmatter\">")
        for ((key, values) in entries) {
            append("<div><span class=\"fm-key\">").append(escape(key)).append("</span> ")
            append(escape(values.joinToString(", "))).append("</div>")
        }
        append("</div>")
    }

    /** Whether any block, also inside quotes, lists, callouts or footnotes, is a diagram. */
    fun hasDiagrams(document: Document): Boolean = document.blocks.any(::hasDiagram)

    /**
     * Descends into the same containers that `appendBlock` nests. Tables, headings and paragraphs
     * hold only inlines, so they answer false.
     */
    private fun hasDiagram(block: Block): Boolean = when (block) {
        is Block.Diagram -> true
        is Block.Quote -> block.children.any(::hasDiagram)
        is Block.Callout -> block.children.any(::hasDiagram)
        is Block.FootnoteDefinition -> block.children.any(::hasDiagram)
        is Block.ListBlock -> block.items.any { item -> item.children.any(::hasDiagram) }
        else -> false
    }

    /**
     * Container blocks recurse here, so the HTML nesting follows the block tree. Every branch
     * writes complete elements, so the output of `blocks` is always a sequence of closed elements.
     */
    private fun StringBuilder.appendBlock(block: Block, resolve: (String) -> String) {
        when (block) {
            is Block.Heading -> append("<h${block.level} id=\"${escape(block.anchor)}\">")
                .appendInlines(block.inlines, resolve).append("</h${block.level}>")
            is Block.Paragraph -> append("<p>").appendInlines(block.inlines, resolve).append("</p>")
            is Block.Quote -> {
                append("<blockquote>")
                block.children.forEach { appendBlock(it, resolve) }
                append("</blockquote>")
            }
            is Block.Callout -> {
                append("<div class=\"callout callout-${block.kind.name.lowercase()}\">")
                append("<div class=\"callout-title\">").append(escape(block.title)).append("</div>")
                block.children.forEach { appendBlock(it, resolve) }
                append("</div>")
            }
            is Block.ListBlock -> {
                // `start` is written only for an ordered list that does not begin at 1. For
                // example, a list starting at 3 gives `<ol start="3">`, while one starting at 1
                // gives a bare `<ol>`.
                append(if (!block.ordered) "<ul>" else if (block.start == 1) "<ol>" else "<ol start=\"${block.start}\">")
                for (item in block.items) {
                    val checked = item.checked
                    // A null `checked` marks a plain item. True and false both give a disabled
                    // checkbox, and only true adds `checked`.
                    if (checked == null) append("<li>")
                    else append("<li class=\"task\"><input type=\"checkbox\" disabled").append(if (checked) " checked>" else ">")
                    item.children.forEach { appendBlock(it, resolve) }
                    append("</li>")
                }
                append(if (block.ordered) "</ol>" else "</ul>")
            }
            is Block.CodeBlock -> {
                append("<pre><code")
                // The `language-` class is added only when the fence named a language. Otherwise
                // the element is a bare `<code>`.
                block.language?.let { append(" class=\"language-").append(escape(it)).append('"') }
                append('>').append(escape(block.code)).append("</code></pre>")
            }
            is Block.Diagram -> append("<pre class=\"mermaid\">").append(escape(block.source)).append("</pre>")
            is Block.Math -> append("<div class=\"math-display\">").append(escape(block.tex)).append("</div>")
            is Block.RawHtml -> append("<pre>").append(escape(block.raw)).append("</pre>")
            is Block.Table -> {
                append("<table>")
                // An empty header skips `<thead>` entirely. `<tbody>` is still written even when
                // there are no rows.
                if (block.header.isNotEmpty()) {
                    append("<thead><tr>")
                    block.header.forEach { appendCell("th", it.align).appendInlines(it.inlines, resolve).append("</th>") }
                    append("</tr></thead>")
                }
                append("<tbody>")
                for (row in block.rows) {
                    append("<tr>")
                    row.forEach { appendCell("td", it.align).appendInlines(it.inlines, resolve).append("</td>") }
                    append("</tr>")
                }
                append("</tbody></table>")
            }
            is Block.FootnoteDefinition -> {
                // This `fn-` id, built from the same escaped label, is the target of the `#fn-`
                // link that each footnote reference emits in `appendInlines`.
                append("<div class=\"footnote\" id=\"fn-").append(escape(block.label)).append("\">")
                append("<span class=\"footnote-index\">").append(block.index).append(".</span> ")
                block.children.forEach { appendBlock(it, resolve) }
                append("</div>")
            }
            is Block.Rule -> append("<hr>")
            is Block.ImageBlock -> {
                // `resolve` runs before `escape`, so the resolved `src` is escaped too. The alt
                // text doubles as the caption, but only when it is non-empty.
                append("<figure><img src=\"").append(escape(resolve(block.destination)))
                append("\" alt=\"").append(escape(block.alt)).append("\">")
                if (block.alt.isNotEmpty()) append("<figcaption>").append(escape(block.alt)).append("</figcaption>")
                append("</figure>")
            }
        }
    }

    /**
     * `Start` adds no style and leaves the browser's default alignment. `End` maps to `right`.
     */
    private fun StringBuilder.appendCell(tag: String, align: CellAlign): StringBuilder = when (align) {
        CellAlign.Start -> append("<$tag>")
        CellAlign.Center -> append("<$tag style=\"text-align:center\">")
        CellAlign.End -> append("<$tag style=\"text-align:right\">")
    }

    /**
     * Returns the receiver, so it chains inside `append` calls, as the heading and cell branches
     * do.
     */
    private fun StringBuilder.appendInlines(inlines: List<Inline>, resolve: (String) -> String): StringBuilder {
        for (inline in inlines) when (inline) {
            is Inline.Text -> append(escape(inline.text))
            is Inline.Code -> append("<code>").append(escape(inline.text)).append("</code>")
            is Inline.Emphasis -> append("<em>").appendInlines(inline.children, resolve).append("</em>")
            is Inline.Strong -> append("<strong>").appendInlines(inline.children, resolve).append("</strong>")
            is Inline.Strike -> append("<del>").appendInlines(inline.children, resolve).append("</del>")
            is Inline.Link -> append("<a href=\"").append(escape(inline.destination)).append("\">")
                .appendInlines(inline.children, resolve).append("</a>")
            is Inline.Image -> append("<img src=\"").append(escape(resolve(inline.destination)))
                .append("\" alt=\"").append(escape(inline.alt)).append("\">")
            is Inline.Math -> append("<span class=\"math-inline\">").append(escape(inline.tex)).append("</span>")
            is Inline.WikiLink -> append("<a href=\"").append(escape(inline.target)).append("\">")
                .append(escape(inline.label)).append("</a>")
            is Inline.FootnoteRef -> append("<sup><a href=\"#fn-").append(escape(inline.label)).append("\">")
                .append(inline.index).append("</a></sup>")
            // A soft break stays a newline, which the browser shows as a space. Only a hard break
            // forces a new line.
            Inline.SoftBreak -> append('\n')
            Inline.HardBreak -> append("<br>")
        }
        return this
    }
}
