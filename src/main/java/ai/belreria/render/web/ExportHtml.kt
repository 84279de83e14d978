/*
 * Assembles one self-contained HTML string from a parsed document. standalone renders the front
 * matter and blocks through Html, swapping each image reference for inline bytes via dataUri, then
 * passes the body to page. page wraps that body with the KaTeX stylesheet (its woff2 fonts
 * embedded by inlineFonts), the document stylesheet, the KaTeX script, Mermaid only when the
 * document has diagrams, and the startup script from renderScript. Every asset is read from the
 * app's AssetManager on each call, so nothing is kept between exports.
 */
package ai.belreria.render.web

import ai.belreria.render.markdown.Document
import android.content.Context
import android.content.res.AssetManager
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Builds a self-contained HTML page from a parsed [Document], for export and share. The body is the
 * [Html.blocks] output, rendered by the bundled KaTeX/Mermaid assets.
 *
 * Diagrams stay as `<pre class="mermaid">` blocks that the bundled Mermaid renders when the page is
 * opened, and local images are copied into the file as data URIs so the result survives being shared.
 */
object ExportHtml {
    /**
     * The page. [resolve] maps each image reference to the location whose content is then inlined
     * as a data URI.
     */
    fun standalone(
        context: Context,
        document: Document,
        title: String,
        resolve: (String) -> String,
    ): String {
        // Front matter is appended before the blocks, so it appears at the top of the article,
        // just under the title heading that page adds.
        val body =
            buildString {
                append(Html.frontMatter(document.frontMatter))
                // The lambda runs once per image reference. resolve turns the reference into a
                // location, and dataUri either inlines that location's bytes or hands the location
                // back unchanged.
                append(Html.blocks(document.blocks) { reference -> dataUri(context, resolve(reference)) })
            }
        // The Mermaid script is embedded, and initialised in the startup script, only when
        // Html.hasDiagrams reports a diagram.
        return page(context, body, title, Html.hasDiagrams(document))
    }

    /**
     * body is inserted as raw HTML without escaping, while title is escaped for both the tab title
     * and the visible heading.
     */
    fun page(
        context: Context,
        body: String,
        title: String,
        withMermaid: Boolean,
    ): String {
        val assets = context.assets
        return buildString {
            append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
            append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
            append("<title>").append(Html.escape(title)).append("</title>")
            // KaTeX CSS with its woff2 fonts inlined, so the one shared file is usable as-is.
            append("<style>")
            // The fonts are rewritten before the CSS enters the style element, so its relative
            // font URLs never need to resolve against the exported file's location.
            append(inlineFonts(readAsset(assets, "render/katex/katex.min.css"), assets))
            append("</style>")
            append("<style>").append(DOCUMENT_CSS).append("</style>")
            append("</head><body><article>")
            append("<h1 class=\"doc-title\">").append(Html.escape(title)).append("</h1>")
            append(body)
            append("</article>")
            // The scripts follow the article so the math and diagram elements already exist when
            // the startup script queries them. KaTeX must load before that script, because it
            // calls katex.render directly.
            append("<script>").append(readAsset(assets, "render/katex/katex.min.js")).append("</script>")
            if (withMermaid) {
                append("<script>").append(readAsset(assets, "render/mermaid.min.js")).append("</script>")
            }
            // Appended last, after KaTeX and, when present, Mermaid, so both globals are defined
            // when it runs.
            append("<script>").append(renderScript(withMermaid)).append("</script>")
            append("</body></html>")
        }
    }

    /**
     * Builds a function that runs immediately. It renders every .math-inline and .math-display
     * element in place, in display mode only when the class attribute is exactly "math-display".
     * throwOnError false makes KaTeX show its own error output, and the catch leaves the raw TeX
     * text for any other failure.
     */
    private fun renderScript(withMermaid: Boolean): String =
        buildString {
            append(
                """(function () {
  var nodes = document.querySelectorAll('.math-inline, .math-display');
  for (var i = 0; i < nodes.length; i++) {
    try {
      katex.render(nodes[i].textContent, nodes[i], {
        displayMode: nodes[i].className === 'math-display',
        throwOnError: false,
      });
    } catch (e) { /* leave the TeX visible */ }
  }""",
            )
            // Without this flag the Mermaid library is not embedded, so its initialize call would
            // fail. startOnLoad renders the pre.mermaid blocks once the page loads.
            if (withMermaid) {
                append(
                    """try {
  mermaid.initialize({ startOnLoad: true, securityLevel: 'strict', theme: 'default' });
} catch (e) {}""",
                )
            }
            // Closes and invokes the function that the first string opened; the optional Mermaid
            // block sits inside it.
            append("\n})();")
        }

    /**
     * Reads the whole asset and decodes it as UTF-8. Nothing here catches a missing asset, so the
     * exception reaches page's caller.
     */
    private fun readAsset(
        assets: AssetManager,
        path: String,
    ): String = assets.open(path).use { it.readBytes().toString(Charsets.UTF_8) }

    /** `url(fonts/x.woff2)` → an inline data URI, so the CSS is one self-contained string. */
    private fun inlineFonts(
        css: String,
        assets: AssetManager,
    ): String =
        css.replace(Regex("""url\(fonts/([A-Za-z0-9_-]+)\.woff2\)""")) { match ->
            val bytes = runCatching {
                // Group 1 is the bare font name. For example, url(fonts/A-1.woff2) reads
                // render/katex/fonts/A-1.woff2. The pattern only matches unquoted URLs whose names
                // use letters, digits, "_" or "-".
                assets.open("render/katex/fonts/${match.groupValues[1]}.woff2").use { it.readBytes() }
            }.getOrNull()
            // If the font is missing or unreadable, the original url(...) text is kept, so the CSS
            // stays valid even without that font.
            if (bytes == null) {
                match.value
            } else {
                "url(data:font/woff2;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP) + ")"
            }
        }

    /** Copies a local image into the file as a data URI, so shared exports stay self-contained. */
    private fun dataUri(
        context: Context,
        reference: String,
    ): String {
        // Existing data URIs and web addresses are returned as-is. Only other schemes are opened
        // through the content resolver.
        if (reference.startsWith("data:")) return reference
        if (reference.startsWith("http://") || reference.startsWith("https://")) return reference
        val uri = runCatching { Uri.parse(reference) }.getOrNull() ?: return reference
        // bytes becomes null, and the reference is returned, when the resolver returns no stream
        // or opening or reading throws.
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream; a 0 result is treated as the end too.
                    if (read <= 0) break
                    out.write(buffer, 0, read)
                    // This returns from dataUri itself, and use still closes the stream. The check
                    // comes after each write, so an image of exactly 4,194,304 bytes is inlined,
                    // while one byte more gives up.
                    if (out.size() > MAX_INLINE_IMAGE_BYTES) return reference
                }
                out.toByteArray()
            }
        }.getOrNull() ?: return reference
        // The MIME type comes from the resolver first, then from the lowercased extension, then
        // falls back to octet-stream. For example, "pic.PNG" with no resolver type becomes
        // image/png. A name with no dot gives "" and falls through.
        val mime = context.contentResolver.getType(uri)
            ?: mimeFromExtension(reference.substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"
        // NO_WRAP keeps the base64 on one line, so the data URI contains no line breaks.
        return "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Returns null for any extension it does not list, which lets the caller's fallback apply.
     */
    private fun mimeFromExtension(extension: String): String? =
        when (extension) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "avif" -> "image/avif"
            "svg" -> "image/svg+xml"
            else -> null
        }

    /**
     * The inlining limit is 4 MiB (4,194,304 bytes), checked in dataUri against the bytes buffered
     * so far.
     */
    private const val MAX_INLINE_IMAGE_BYTES = 4 * 1024 * 1024

    /** Print-friendly document styling — readable on a page as well as the screen. */
    private const val DOCUMENT_CSS =
        ":root { color-scheme: light; }\n" +
        "body {\n" +
        "  margin: 0; background: #ffffff; color: #14181f;\n" +
        "  font-family: -apple-system, \"Segoe UI\", Roboto, sans-serif;\n" +
        "  line-height: 1.65;\n" +
        "}\n" +
        "article { max-width: 46rem; margin: 0 auto; padding: 2.2rem 1.4rem 4rem; }\n" +
        ".doc-title { font-size: 2rem; margin: 0 0 1.2rem; }\n" +
        "h1, h2 { border-bottom: 1px solid #e2e6ee; padding-bottom: .3rem; }\n" +
        "h1, h2, h3, h4, h5, h6 { line-height: 1.25; margin: 1.8em 0 .6em; }\n" +
        "p { margin: .7em 0; }\n" +
        "a { color: #2f5bd0; }\n" +
        "code { background: #eef0f5; border-radius: 4px; padding: .1em .3em; font-size: .9em; }\n" +
        "pre { background: #f4f5f9; border-radius: 8px; padding: .9rem 1rem; overflow-x: auto; }\n" +
        "pre code { background: none; padding: 0; }\n" +
        "blockquote { margin: 1em 0; padding: .1em 1em; border-left: 3px solid #c8cfdd; color: #4d5666; }\n" +
        "table { border-collapse: collapse; width: 100%; margin: 1.2em 0; }\n" +
        "th, td { border: 1px solid #dfe3ec; padding: .5em .7em; }\n" +
        "th { background: #f2f4f8; text-align: left; }\n" +
        "img { max-width: 100%; height: auto; }\n" +
        "figure { margin: 1.4em 0; text-align: center; }\n" +
        "figcaption { font-size: .85em; color: #5b6473; margin-top: .4em; }\n" +
        "hr { border: none; border-top: 1px solid #e2e6ee; margin: 2em 0; }\n" +
        ".frontmatter {\n" +
        "  background: #f4f5f9; border-radius: 8px; padding: .8rem 1rem; margin-bottom: 1.4rem;\n" +
        "  font-size: .88rem;\n" +
        "}\n" +
        ".fm-key { display: inline-block; min-width: 7rem; color: #5b6473; }\n" +
        ".callout { border-radius: 8px; padding: .8rem 1rem; margin: 1.2em 0; border-left: 4px solid; }\n" +
        ".callout-title { font-weight: 600; margin-bottom: .3em; }\n" +
        ".callout-note { border-color: #4493f8; background: rgba(68,147,248,.08); }\n" +
        ".callout-note .callout-title { color: #2b6fd0; }\n" +
        ".callout-tip { border-color: #3fb950; background: rgba(63,185,80,.08); }\n" +
        ".callout-tip .callout-title { color: #2e8b3c; }\n" +
        ".callout-important { border-color: #ab7df8; background: rgba(171,125,248,.08); }\n" +
        ".callout-important .callout-title { color: #7d4fd0; }\n" +
        ".callout-warning { border-color: #d29922; background: rgba(210,153,34,.10); }\n" +
        ".callout-warning .callout-title { color: #966c14; }\n" +
        ".callout-caution { border-color: #f85149; background: rgba(248,81,73,.08); }\n" +
        ".callout-caution .callout-title { color: #c23b34; }\n" +
        ".footnote { font-size: .88em; color: #4d5666; margin: .3em 0; }\n" +
        ".footnote-index { color: #2f5bd0; }\n" +
        ".math-display { overflow-x: auto; text-align: center; margin: 1.2em 0; }\n" +
        "pre.mermaid { background: none; text-align: center; }\n" +
        "li.task { list-style: none; margin-left: -1.2em; }\n" +
        "@media print {\n" +
        "  article { max-width: none; padding: 0; }\n" +
        "  pre, blockquote, table, figure, .callout { break-inside: avoid; }\n" +
        "  h1, h2, h3 { break-after: avoid; }\n" +
        "}"
}
