package ai.belreria.render.ui.theme

import ai.belreria.render.markdown.CodeHighlighter
import androidx.compose.ui.graphics.Color

/**
 * Markdown-only chrome colors that have no slot in M3's [ColorScheme] —
 * code blocks, blockquote bars, table grid lines. A fixed light/dark pair
 * behind a CompositionLocal, switched by [FoldRenderTheme] from the host's
 * theme mode. The dynamic color path (Android 12+) leaves these on the
 * fixed pair.
 */
data class MarkdownColors(
    val codeBackground: Color,
    val codeText: Color,
    val quoteBar: Color,
    val quoteText: Color,
    val tableBorder: Color,
    val tableHeaderBackground: Color,
    val inlineCodeBackground: Color,
    val rule: Color,
    val syntax: CodeHighlighter.Palette,
)
