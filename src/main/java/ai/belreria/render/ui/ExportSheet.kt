/*
 * Shows a sheet of three export actions for an open document. Each tap runs build, which makes the
 * standalone HTML off the main thread and passes it to an Exporter call. That call's Result then
 * goes to deliver, which shares a saved file, reports a failure message or just closes the sheet.
 * The busy flag is shared by build and the progress bar, and it blocks a second export while one
 * is building.
 */
package ai.belreria.render.ui

import ai.belreria.render.export.Exporter
import ai.belreria.render.format.ExportableRenderer
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.RendererHost
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Exports an [OpenDocument] three ways: print/save as PDF, share as a
 * single self-contained HTML file, or share as PNG.
 *
 * All three need the renderer's standalone [ExportableRenderer.exportHtml]
 * rendering, produced in the background. If a renderer isn't exportable the
 * actions do nothing.
 */
@Composable
fun ExportSheet(
  doc: OpenDocument,
  host: RendererHost,
  onMessage: (String) -> Unit,
  onDismiss: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Compose state, so setting it recomposes the sheet and shows or hides the progress bar below.
  var busy by remember { mutableStateOf(false) }

  val renderer = doc.renderer
  // Is null for a renderer that doesn't implement ExportableRenderer; the rows still respond to
  // taps, but build returns at once.
  val exportable = renderer as? ExportableRenderer

  /** Build the standalone HTML (IO/background work) and hand it to [action]. */
  fun build(action: (String) -> Unit, label: String) {
    // A tap while a build is already running is ignored, so overlapping builds aren't started from
    // these rows.
    if (exportable == null || busy) return
    busy = true
    // Main, because the actions make WebViews and start activities once the HTML is built.
    scope.launch(Dispatchers.Main) {
      // runCatching turns an exception thrown by exportHtml into a failed Result instead of
      // letting it escape the coroutine.
      val html = withContext(Dispatchers.IO) { runCatching { exportable.exportHtml(context, doc, host) } }
      // Cleared before the action runs, so the progress bar covers only the HTML build and not the
      // print, write or capture step.
      busy = false
      // With label "PNG export" and an exception without a message, the text passed on is "PNG
      // export failed: unknown error".
      html.onSuccess(action).onFailure { onMessage("$label failed: ${it.message ?: "unknown error"}") }
    }
  }

  // Maps an Exporter.Result to UI effects; mime is only used to label the file handed to
  // Exporter.share.
  fun deliver(result: Exporter.Result, mime: String) {
    when (result) {
      is Exporter.Result.Saved -> {
        Exporter.share(context, result.file, mime, doc.meta.name)
        onDismiss()
      }
      is Exporter.Result.Failed -> onMessage(result.message)
      // The print flow has taken over, so nothing is shared and the sheet just closes.
      Exporter.Result.Printing -> onDismiss()
    }
  }

  Column(modifier.fillMaxWidth().padding(bottom = 28.dp)) {
    Text("Export", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 4.dp))
    Text(doc.meta.name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 12.dp))

    if (busy) {
      LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 24.dp))
      Spacer(Modifier.height(8.dp))
    }

    ExportAction(
      title = "Print / Save as PDF",
      subtitle = "Opens the system print sheet \u2014 pick \"Save as PDF\" to keep a file.",
      onClick = {
        build({ html -> Exporter.print(context, html, doc.meta.name) { deliver(it, "application/pdf") } }, "PDF export")
      },
    )
    // Unlike the print and PNG paths, writeHtml returns its Result directly, so deliver runs in
    // the same step.
    ExportAction(
      title = "Share as HTML",
      subtitle = "One self-contained file: fonts, math, diagrams and images inlined.",
      onClick = {
        build({ html -> deliver(Exporter.writeHtml(context, doc.meta.name, html), "text/html") }, "HTML export")
      },
    )
    ExportAction(
      title = "Share as PNG",
      subtitle = "The whole page as one tall image.",
      onClick = {
        build({ html -> Exporter.capturePng(context, html, doc.meta.name) { deliver(it, "image/png") } }, "PNG export")
      },
    )
  }
}

@Composable
private fun ExportAction(title: String, subtitle: String, onClick: () -> Unit) {
  // clickable comes before padding, so the whole padded row, not just the text, takes the tap.
  Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Column(Modifier.fillMaxWidth()) {
      Text(title, style = MaterialTheme.typography.bodyLarge)
      Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
  }
}
