package ai.belreria.render.web

import android.webkit.JavascriptInterface

/** The content-height channel the page's script reports through. */
internal class HeightBridge(
    private val report: (Int) -> Unit,
) {
    /**
     * Without this annotation, the page's script cannot call the method.
     */
    @JavascriptInterface
    fun onHeight(px: Int) = report(px)
}
