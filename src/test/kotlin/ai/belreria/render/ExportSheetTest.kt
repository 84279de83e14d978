/*
 * Opens a Markdown file, a notebook or a CSV in MainActivity under Robolectric, taps an entry of
 * the export sheet and checks what follows: the chooser and the ACTION_SEND it starts, the file
 * written under the app cache's export folder, or the job handed to the print service. Export work
 * is posted to the main looper, so idleUntil drives it. For print and PNG, the test invokes the
 * load-finished callback of the WebView that Exporter.pending exposes. RecordingPrintManager
 * replaces PrintManager for the print case and keeps the names of the jobs it receives.
 */
package ai.belreria.render

import ai.belreria.render.export.Exporter
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Issue 8: the export sheet of MainActivity with a Markdown document and a notebook. */
@RunWith(RobolectricTestRunner::class)
class ExportSheetTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** FileProvider keeps its paths per authority in a static map, which would keep the first test's cache folder. */
    @Before
    fun freshFileProvider() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun markdown(): File {
        // The 8x8 PNG is written beside notes.md so the relative image link in the Markdown
        // resolves to a real file.
        tmp.newFile("pic.png").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return tmp.newFile("notes.md").apply {
            // The document holds one of each construct the HTML export must carry: inline and
            // display math, a mermaid block and an image.
            writeText("# Notes\n\nInline \$x^2\$.\n\n\$\$\n\\int_0^1 x\\,dx\n\$\$\n\n```mermaid\ngraph TD; A-->B\n```\n\n![pic](pic.png)\n")
        }
    }

    private fun notebook() = tmp.newFile("nb.ipynb").apply {
        // Inside the raw string ${'$'} yields a literal dollar sign, which gives the single
        // markdown cell an inline math span.
        writeText("""{"cells":[{"cell_type":"markdown","metadata":{},"source":["# Run\n","Result ${'$'}y${'$'}"]}],"metadata":{},"nbformat":4,"nbformat_minor":5}""")
    }

    /** Opens [file], taps [action] in its export sheet, then runs [block]. */
    private fun export(file: File, action: String, block: (ActivityScenario<MainActivity>) -> Unit) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            rule.waitUntil(10_000) { rule.onAllNodesWithText(file.name, substring = true).fetchSemanticsNodes().isNotEmpty() }
            // Tapped only once the file name shows, which means the document has loaded.
            rule.onNodeWithContentDescription("Export").performClick()
            rule.onNodeWithText(action).performClick()
            block(scenario)
        }
    }

    /** The export's steps are posted to the main looper, which Robolectric runs only when told. */
    private fun idleUntil(condition: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** The chooser started for the share, and the ACTION_SEND inside it. */
    private fun sent(): Intent {
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // peekNextStartedActivity leaves the intent queued while waiting, and nextStartedActivity
        // then takes it off the queue.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /** Robolectric's WebView loads nothing, so the engine's load-finished callback is delivered here. */
    private fun finishLoad(scenario: ActivityScenario<MainActivity>) {
        idleUntil { Exporter.pending != null }
        val view = Exporter.pending!!
        // Runs on the main thread through onActivity, with the client the app installed on that
        // view.
        scenario.onActivity { shadowOf(view).webViewClient.onPageFinished(view, null) }
    }

    @Test
    fun shareAsHtmlWritesOneSelfContainedFile() = export(markdown(), "Share as HTML") {
        val send = sent()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/html", send.type)
        // The stream is served through the FileProvider authority, and its path matches the file
        // read on the next line.
        assertEquals("content://ai.belreria.render.files/export/notes.html", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        val html = File(app.cacheDir, "export/notes.html").readText()
        assertTrue("data:font/woff2;base64," in html)
        assertTrue("data:image/png;base64," in html)
        assertTrue("mermaid.initialize" in html && "class=\"mermaid\"" in html && "math-display" in html)
        // Outside the inlined scripts nothing points elsewhere.
        val markup = html.replace(Regex("<script>.*?</script>", RegexOption.DOT_MATCHES_ALL), "")
        // The non-greedy script pattern removes each inline script on its own, so text between two
        // scripts is still checked. The check fails on any src or href that does not start with
        // data: or #, and on any CSS url() left pointing at a woff2 file under fonts/.
        assertFalse(Regex("""(src|href)="(?!data:|#)|url\(fonts/[^)]*woff2\)""").containsMatchIn(markup))
    }

    @Test
    @Config(shadows = [RecordingPrintManager::class])
    fun printHandsAJobNamedAfterTheDocument() = export(notebook(), "Print / Save as PDF") { scenario ->
        finishLoad(scenario)
        assertEquals(listOf("nb.ipynb"), RecordingPrintManager.jobs)
        // The entry vanishing shows that the sheet closed after the job was handed over.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Print / Save as PDF").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun shareAsPngWritesTheLaidOutPage() = export(notebook(), "Share as PNG") { scenario ->
        // Robolectric's WebView lays out no content (it measures 0 high) and draws nothing, so a minimum
        // height stands in for the page's.
        idleUntil { Exporter.pending != null }
        Exporter.pending!!.minimumHeight = 1500
        // finishLoad runs only after the minimum height is set, so the capture measures 1500 px.
        finishLoad(scenario)
        assertEquals("image/png", sent().type)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(app.cacheDir, "export/nb.png").path, bounds)
        val metrics = app.resources.displayMetrics
        // The image is as wide as the display and as high as the minimum height;
        // inJustDecodeBounds reads only these dimensions.
        assertEquals(metrics.widthPixels to 1500, bounds.outWidth to bounds.outHeight)
    }

    @Test
    fun csvIsInertAndAFailedWriteIsReported() {
        val csv = tmp.newFile("table.csv").apply { writeText("a,b\n1,2\n") }
        export(csv, "Share as HTML") {
            rule.waitForIdle()
            assertNull(shadowOf(app).nextStartedActivity)
            // A second tap on the same entry starts nothing either.
            rule.onNodeWithText("Share as HTML").performClick()
            assertNull(shadowOf(app).nextStartedActivity)
        }
        // A file where the export folder belongs makes the write fail.
        File(app.cacheDir, "export").apply { deleteRecursively(); writeText("") }
        export(markdown(), "Share as HTML") {
            // The failure is reported as a message in the UI, and no chooser follows it.
            idleUntil { rule.onAllNodesWithText("HTML export failed:", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}

/** Records the jobs handed to the system print service, which Robolectric does not provide. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        // Names gather in the companion list in call order; returning null gives the caller no
        // PrintJob.
        jobs += name
        return null
    }

    companion object {
        val jobs = mutableListOf<String>()
    }
}
