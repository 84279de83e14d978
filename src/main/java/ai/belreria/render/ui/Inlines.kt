/*
 * Turns a list of parsed inline markdown nodes into one styled AnnotatedString, reading theme
 * colors and code font size once before building. A local recursive walk appends each node's text
 * and wraps container nodes' children in style or link scopes, so formatting stacks. Links and
 * wiki links pass their URL to onLink when tapped.
 */
package ai.belreria.render.ui

import ai.belreria.render.markdown.Inline
import ai.belreria.render.ui.theme.LocalMarkdownColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

/** Flattens inline formatting tree into one [AnnotatedString] for `Text` rendering. */
@Composable
fun inlinesToAnnotated(
    inlines: List<Inline>,
    onLink: (String) -> Unit,
): AnnotatedString {
    val md = LocalMarkdownColors.current
    val linkStyles =
        TextLinkStyles(
            style = SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline),
        )
    // Inline code and math use 90% of the bodyLarge size; a 16sp body gives 14.4sp.
    val codeSize = MaterialTheme.typography.bodyLarge.fontSize * 0.9f
    val accent = MaterialTheme.colorScheme.primary
    return buildAnnotatedString {
        // Children are walked inside the parent's withStyle or withLink scope, so nested spans
        // combine: bold inside italic comes out bold italic.
        fun walk(list: List<Inline>) {
            for (i in list) {
                when (i) {
                    is Inline.Text -> append(i.text)
                    is Inline.Code ->
                        withStyle(
                            SpanStyle(fontFamily = FontFamily.Monospace, fontSize = codeSize, background = md.inlineCodeBackground),
                        ) {
                            append(i.text)
                        }
                    is Inline.Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { walk(i.children) }
                    is Inline.Strong -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { walk(i.children) }
                    is Inline.Strike -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { walk(i.children) }
                    is Inline.Link ->
                        withLink(LinkAnnotation.Url(i.destination, linkStyles) { onLink((it as LinkAnnotation.Url).url) }) {
                            // The link text is walked rather than appended, so it can carry
                            // emphasis. The URL given to onLink is the destination stored in the
                            // annotation.
                            walk(i.children)
                        }
                    is Inline.Image ->
                        withStyle(SpanStyle(fontStyle = FontStyle.Italic, color = md.quoteText)) {
                            // Images are not drawn. Their alt text shows in italics, or the word
                            // "image" when the alt is empty.
                            append(i.alt.ifEmpty { "image" })
                        }
                    is Inline.Math -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, fontSize = codeSize)) { append(i.tex) }
                    is Inline.WikiLink ->
                        withLink(LinkAnnotation.Url(i.target, linkStyles) { onLink((it as LinkAnnotation.Url).url) }) {
                            append(i.label)
                        }
                    is Inline.FootnoteRef ->
                        withStyle(
                            SpanStyle(
                                baselineShift = BaselineShift.Superscript,
                                fontSize = codeSize * 0.8f,
                                color = accent,
                            ),
                        ) {
                            // The footnote index is a superscript at 0.8 of the code size, so
                            // 14.4sp becomes about 11.5sp.
                            append(i.index.toString())
                        }
                    // A soft break becomes a space, joining wrapped source lines, while a hard
                    // break forces a newline.
                    Inline.SoftBreak -> append(' ')
                    Inline.HardBreak -> append('\n')
                }
            }
        }
        walk(inlines)
    }
}
