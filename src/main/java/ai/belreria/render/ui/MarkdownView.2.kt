package ai.belreria.render.ui

import ai.belreria.render.markdown.Block
import ai.belreria.render.markdown.Inline
import ai.belreria.render.ui.theme.LocalMarkdownColors
import ai.belreria.render.web.Html
import ai.belreria.render.web.IslandHtml
import ai.belreria.render.web.WebIsland
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun BlockView(
    block: Block,
    onLink: (String) -> Unit,
    resolveImage: (String) -> String,
    modifier: Modifier = Modifier,
) {
    when (block) {
        is Block.Heading -> HeadingView(block, onLink, modifier)
        is Block.Paragraph -> if (block.inlines.any { it is Inline.Math }) {
            // Paragraphs that contain math render in a web island.
            IslandBlock(bodyHtml = Html.block(block), modifier = modifier)
        } else {
            // The caller's modifier goes on the container only. The inner Text gets a fresh
            // Modifier, so caller padding or sizing is not applied twice.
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

@Composable
private fun IslandBlock(bodyHtml: String, modifier: Modifier, withMermaid: Boolean = false) {
    val theme = rememberIslandTheme()
    // The page string is rebuilt only when the body, theme or mermaid flag changes, so
    // recompositions reuse the same string and a theme change yields a new page.
    val html = remember(bodyHtml, theme, withMermaid) {
        IslandHtml.page(bodyHtml, theme, withMermaid)
    }
    // The 6.dp vertical padding matches plain paragraphs, so math paragraphs keep the same spacing
    // as text-only ones.
    WebIsland(html = html, modifier = modifier.fillMaxWidth().padding(vertical = 6.dp))
}
