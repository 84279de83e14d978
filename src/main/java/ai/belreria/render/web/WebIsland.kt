package ai.belreria.render.web

import ai.belreria.render.R
import android.graphics.Color
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

private const val ASSET_BASE = "file:///android_asset/render/"
/**
 * View.setTag with a key requires an app resource id; other ints throw.
 */
private val R_ISLAND_TAG = R.id.island_html_tag

/**
 * Web Island — renders a self-contained HTML document inside an offline
 * WebView. Network loads are blocked; the document can talk back to Compose
 * via [HeightBridge] so the Island auto-resizes to its content height.
 */
@Composable
fun WebIsland(
  html: String,
  modifier: Modifier = Modifier,
  minHeightDp: Int = 40,
  maxHeightDp: Int = 4_000,
) {
  // One state for the view's lifetime, since the bridge made once in factory writes it. New
  // content starts again at the minimum height (reset in update) until the document reports
  // its own.
  var heightDp by remember { mutableIntStateOf(minHeightDp) }

  AndroidView(
    factory = { context ->
      WebView(context).apply {
        setBackgroundColor(Color.TRANSPARENT)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        webViewClient = OfflineWebViewClient
        settings.apply {
          javaScriptEnabled = true
          blockNetworkLoads = true
          blockNetworkImage = true
          allowFileAccess = false
          allowContentAccess = false
          domStorageEnabled = false
          setSupportZoom(false)
        }
        // JavaScript interface calls arrive off the UI thread, so the height is posted back before
        // Compose state is written. Reported values are clamped, e.g. 10 becomes 40 and 9000
        // becomes 4000 with the defaults.
        addJavascriptInterface(
          HeightBridge { px ->
            post { heightDp = px.coerceIn(minHeightDp, maxHeightDp) }
          },
          IslandHtml.BRIDGE,
        )
      }
    },
    modifier = modifier
      .fillMaxWidth()
      .height(heightDp.dp),
    onRelease = { it.destroy() },
    update = { view ->
      // Only reload when the HTML actually changes.
      if (view.getTag(R_ISLAND_TAG) != html) {
        // The tag is set before loading, so recompositions with the same string skip the reload.
        view.setTag(R_ISLAND_TAG, html)
        heightDp = minHeightDp
        // Relative URLs in the document resolve against the render asset folder.
        view.loadDataWithBaseURL(ASSET_BASE, html, "text/html", "utf-8", null)
      }
    },
  )
}

/**
 * Zoomable full-screen WebView variant. It fills the available space and
 * pinch-to-zoom is enabled.
 */
@Composable
fun ZoomableWebIsland(
  html: String,
  modifier: Modifier = Modifier,
) {
  Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    AndroidView(
      factory = { context ->
        WebView(context).apply {
          setBackgroundColor(Color.TRANSPARENT)
          webViewClient = OfflineWebViewClient
          settings.apply {
            javaScriptEnabled = true
            blockNetworkLoads = true
            allowFileAccess = false
            allowContentAccess = false
            builtInZoomControls = true
            displayZoomControls = false
            // Wide viewport with overview mode opens the page zoomed out to fit its width.
            useWideViewPort = true
            loadWithOverviewMode = true
          }
        }
      },
      modifier = Modifier.fillMaxSize(),
      onRelease = { it.destroy() },
      update = { view ->
        if (view.getTag(R_ISLAND_TAG) != html) {
          view.setTag(R_ISLAND_TAG, html)
          view.loadDataWithBaseURL(ASSET_BASE, html, "text/html", "utf-8", null)
        }
      },
    )
  }
}
