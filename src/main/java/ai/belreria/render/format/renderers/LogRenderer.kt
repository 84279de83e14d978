/*
 * Colours each line of log text by the first severity pattern it matches and passes that per-line
 * styler to TextishBody, which draws the lines. score ranks files by extension or logcat-style
 * name. Render rebuilds the styler only when a theme-derived colour changes.
 */
package ai.belreria.render.format.renderers

import ai.belreria.render.format.DocumentRenderer
import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererHost
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

/** Line-oriented log/logcat text with severity colouring. */
object LogRenderer : DocumentRenderer {
    override val id = "log"
    override val supportsFind = true
    override val payloadKind = PayloadKind.TEXT

    /**
     * Whole-word keywords, or a logcat tag prefix such as "E/" at line start or after whitespace:
     * "12:00 E/Tag: boom" matches, but "ERRORS" does not, because \b needs a boundary after ERROR.
     */
    private val ERROR = Regex("""\b(ERROR|SEVERE|FATAL|PANIC)\b|(^|\s)E/""")
    private val WARN = Regex("""\b(WARN|WARNING)\b|(^|\s)W/""")
    // logcat levels: I=info (default colour), D/V=debug/verbose -> dim.
    private val DEBUG = Regex("""\b(DEBUG|TRACE|VERBOSE)\b|(^|\s)[DV]/""")

    /**
     * A name such as "Logcat-2.TXT" lowercases to "logcat-2.txt" and scores 90; the name test only
     * runs when the extension is not "log".
     */
    override fun score(meta: FileMeta): Int = when {
        meta.extension == "log" -> 100
        meta.name.lowercase().let { it.startsWith("logcat") || it.endsWith(".log.txt") } -> 90
        else -> 0
    }

    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        val errorColor = MaterialTheme.colorScheme.error
        val warnColor = Color(0xFFB26A00) // amber; no dedicated colour role
        val debugColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
        // warnColor is a fixed literal, so only the theme-derived colours key the cache.
        val lines: (List<String>, Int) -> AnnotatedString = remember(errorColor, debugColor) {
            { all, i ->
                val ln = all[i]
                // The order sets precedence: a line holding both "WARN" and "FATAL" is coloured as
                // an error, and DEBUG only applies when neither of the others matched.
                val color = when {
                    ERROR.containsMatchIn(ln) -> errorColor
                    WARN.containsMatchIn(ln) -> warnColor
                    DEBUG.containsMatchIn(ln) -> debugColor
                    else -> null
                }
                // The span covers the whole line; lines with no match carry no style at all.
                if (color == null) AnnotatedString(ln)
                else AnnotatedString(ln, SpanStyle(color = color))
            }
        }
        TextishBody(doc, host, label = "Log", styled = lines, modifier = modifier)
    }
}
