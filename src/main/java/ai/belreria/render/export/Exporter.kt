package ai.belreria.render.export

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import java.io.File

/**
 * Takes the standalone HTML of an export out of the app: as a file under the cache that the
 * manifest's FileProvider serves, as a system print job, or as one tall PNG of the laid-out page.
 * Call on the main thread; print and capturePng report back once their WebView has loaded.
 */
object Exporter {
    /** The manifest's FileProvider; it serves the cache's `export/` folder. */
    private const val AUTHORITY = "ai.belreria.render.files"

    sealed class Result {
        data class Saved(val file: File) : Result()
        data class Failed(val message: String) : Result()
        object Printing : Result()
    }

    /**
     * The off-screen WebView of a running print or capture. A WebView only referenced by its own
     * callbacks may be collected before the page finishes loading.
     */
    internal var pending: WebView? = null

    fun writeHtml(context: Context, name: String, html: String): Result =
        runCatching { Result.Saved(exportFile(context, name, "html").apply { writeText(html) }) }
            .getOrElse { Result.Failed("HTML export failed: ${it.message}") }

    /** A chooser for [file]; the read grant goes with the content URI to the app picked. */
    fun share(context: Context, file: File, mime: String, name: String) {
        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, name))
    }

    /** Hands the loaded page to the system print sheet, where "Save as PDF" is one of the printers. */
    fun print(context: Context, html: String, name: String, onResult: (Result) -> Unit) =
        whenLoaded(context, html, "PDF export", onResult) { view ->
            val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
            printManager.print(name, view.createPrintDocumentAdapter(name), PrintAttributes.Builder().build())
            Result.Printing
        }

    /** Lays the page out at its full content height and writes it as one PNG. */
    fun capturePng(context: Context, html: String, name: String, onResult: (Result) -> Unit) =
        whenLoaded(context, html, "PNG export", onResult) { view ->
            val width = view.measuredWidth
            // Measured with no height limit, the WebView takes the height of its content.
            view.measure(exactly(width), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            view.layout(0, 0, width, view.measuredHeight)
            val bitmap = Bitmap.createBitmap(width, view.measuredHeight, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = exportFile(context, name, "png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Result.Saved(file)
        }

    /**
     * Loads [html] into an off-screen WebView laid out at the screen's size, and once the page has
     * loaded reports what [action] makes of it, or its failure as "[label] failed: reason".
     */
    private fun whenLoaded(context: Context, html: String, label: String, onResult: (Result) -> Unit, action: (WebView) -> Result) {
        val metrics = context.resources.displayMetrics
        val view = WebView(context)
        // The export's KaTeX and Mermaid scripts are inlined and must run before the page is used.
        view.settings.javaScriptEnabled = true
        view.measure(exactly(metrics.widthPixels), exactly(metrics.heightPixels))
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                pending = null
                onResult(runCatching { action(view) }.getOrElse { Result.Failed("$label failed: ${it.message}") })
            }
        }
        pending = view
        view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)

    /** `<cache>/export/<name without extension>.<extension>`, replacing an earlier export of the same name. */
    private fun exportFile(context: Context, name: String, extension: String): File =
        File(context.cacheDir, "export").apply { mkdirs() }.resolve("${name.substringBeforeLast('.')}.$extension")
}
