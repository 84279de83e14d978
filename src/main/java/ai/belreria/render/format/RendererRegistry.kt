package ai.belreria.render.format

import ai.belreria.render.format.renderers.BinaryFallbackRenderer
import ai.belreria.render.format.renderers.CodeRenderer
import ai.belreria.render.format.renderers.CsvRenderer
import ai.belreria.render.format.renderers.HtmlRenderer
import ai.belreria.render.format.renderers.ImageRenderer
import ai.belreria.render.format.renderers.LogRenderer
import ai.belreria.render.format.renderers.MarkdownRenderer
import ai.belreria.render.format.renderers.NotebookRenderer
import ai.belreria.render.format.renderers.PdfFormatRenderer
import ai.belreria.render.format.renderers.PlainTextRenderer
import ai.belreria.render.format.renderers.TreeDataRenderer

/**
 * Process-wide list of [DocumentRenderer]s the host considers. Order
 * is the tie-breaker when two renderers report the same [score] —
 * higher priority goes first.
 */
object RendererRegistry {
    /**
     * maxByOrNull keeps the first of equal scores, so a renderer earlier here wins ties. If every
     * score is 0, takeIf rejects the pick and BinaryFallbackRenderer is returned. The winner's
     * score runs twice, so it must give the same result each time.
     */
    val all: List<DocumentRenderer> = listOf(
        MarkdownRenderer,
        NotebookRenderer,
        TreeDataRenderer,
        CsvRenderer,
        CodeRenderer,
        LogRenderer,
        ImageRenderer,
        PdfFormatRenderer,
        HtmlRenderer,
        PlainTextRenderer,
        BinaryFallbackRenderer,
    )

    /** Pick the renderer with the highest score for [meta], falling
     * back to `BinaryFallbackRenderer` when none scores above 0. */
    fun select(meta: FileMeta): DocumentRenderer =
        all.maxByOrNull { it.score(meta) }
            ?.takeIf { it.score(meta) > 0 }
            ?: BinaryFallbackRenderer
}
