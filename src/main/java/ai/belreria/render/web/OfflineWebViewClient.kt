package ai.belreria.render.web

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps a WebView offline: requests for http(s) resources get an empty response instead of
 * reaching the network, and link taps never navigate away from the loaded document. Local
 * `file:///android_asset/` and `data:` resources load as usual.
 */
object OfflineWebViewClient : WebViewClient() {
  override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
    // Null lets the WebView load the resource itself; settings.blockNetworkLoads backs this up.
    if (request.url.scheme in NETWORK_SCHEMES) WebResourceResponse("text/plain", "utf-8", null) else null

  // True keeps the WebView on the current page for every navigation.
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

  private val NETWORK_SCHEMES = setOf("http", "https")
}
