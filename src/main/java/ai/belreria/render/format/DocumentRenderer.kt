package ai.belreria.render.format

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A format-specific renderer. Implementations live as `object`s in
 * `renderers/` and self-register by appearing in [RendererRegistry].
 */
interface DocumentRenderer {
    /**
     * Not used when choosing a renderer; RendererRegistry.select goes by score and list order
     * alone.
     */
    val id: String

    /** What kind of payload this renderer consumes. */
    val payloadKind: PayloadKind

    /** True if the renderer surfaces a results count when host asks
     *  find-query to scan it. */
    val supportsFind: Boolean get() = false

    /** 0 = cannot handle this file. Higher = better match. Multiple
     *  renderers may score > 0; the highest wins. Listing renderers
     *  in [RendererRegistry.all] in priority order is used to break
     *  ties. */
    fun score(meta: FileMeta): Int

    /** Render a loaded document. */
    @Composable
    fun Render(document: OpenDocument, host: RendererHost, modifier: Modifier)
}
