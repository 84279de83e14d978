/*
 * Opens images, PDFs, an HTML page and an unknown binary in MainActivity under Robolectric and
 * checks what each renderer shows, plus the choice RendererRegistry.select makes for a set of
 * names and file heads. The PDF test swaps the platform PdfRenderer for FilePdfRenderer, which
 * counts pages in the actual bytes, and for BlankPdfPage. BlankPdfPage reports a 300x400 page and
 * records each bitmap size it draws into FilePdfRenderer.rendered. pdf builds the documents they
 * read. The HTML test finds the WebView among the activity's views to check OfflineWebViewClient
 * and its settings.
 */
package ai.belreria.render

import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.RendererRegistry
import ai.belreria.render.format.renderers.BinaryFallbackRenderer
import ai.belreria.render.format.renderers.HtmlRenderer
import ai.belreria.render.format.renderers.ImageRenderer
import ai.belreria.render.format.renderers.PdfFormatRenderer
import ai.belreria.render.format.renderers.PlainTextRenderer
import ai.belreria.render.web.OfflineWebViewClient
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/** Issue 6: images, PDF, HTML pages and unknown binaries opened from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MediaRenderersTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private fun <T> open(file: File, block: (ActivityScenario<MainActivity>) -> T): T = open(Uri.fromFile(file), block)

    /**
     * use closes the scenario after block, whose value is returned so a test can carry a result
     * out.
     */
    private fun <T> open(uri: Uri, block: (ActivityScenario<MainActivity>) -> T): T {
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        return ActivityScenario.launch<MainActivity>(intent).use(block)
    }

    @Test
    fun pngAndJpegShowAtTheirSize() {
        for ((name, format) in listOf("a.png" to Bitmap.CompressFormat.PNG, "b.jpg" to Bitmap.CompressFormat.JPEG)) {
            val file = tmp.newFile(name)
            // Both files decode to 64x48, the size the image node must reach.
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            file.outputStream().use { bitmap.compress(format, 90, it) }
            open(file) {
                rule.waitUntil(10_000) {
                    // The node is found by its content description, which is the file name, and
                    // must be laid out at exactly the bitmap's pixel size.
                    rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().any { it.size == IntSize(64, 48) }
                }
            }
        }
    }

    /** Robolectric has no PDF engine, so the platform's PdfRenderer is stood in for by [FilePdfRenderer]. */
    @Test
    @Config(shadows = [FilePdfRenderer::class, BlankPdfPage::class])
    fun pdfPagesWithThumbnailStrip() {
        // A provider that reports no size and drops the copy midway leaves no snapshot for the next open.
        val flaky = Uri.parse("content://flaky.test/three.pdf")
        // Counts content-resolver opens of the URI across the test, including the reopen below.
        var opens = 0
        shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStreamSupplier(flaky) {
            val bytes = pdf(3)
            // The second stream is the copy of the first load; the first only reads the head.
            if (++opens != 2) bytes.inputStream()
            else SequenceInputStream(bytes.copyOf(bytes.size / 2).inputStream(), object : InputStream() {
                // Every read after the first half throws, so the copy fails partway through.
                override fun read(): Int = throw IOException("Connection lost")
            })
        }
        open(flaky) { scenario ->
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Connection lost").fetchSemanticsNodes().isNotEmpty() }
            // Reopening through the ViewModel gets a full stream on the third open. The thumbnails
            // appear only if the failed copy left nothing behind.
            scenario.onActivity { ViewModelProvider(it)[ShellViewModel::class.java].open(flaky, false) }
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Thumbnail 3").fetchSemanticsNodes().isNotEmpty() }
        }
        val file = tmp.newFile("three.pdf").apply { writeBytes(pdf(3)) }
        open(file) {
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Thumbnail 3").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Page 1").assertIsDisplayed()
            // Page 3 has no node yet; tapping its thumbnail brings it into view.
            rule.onNodeWithContentDescription("Page 3").assertDoesNotExist()
            rule.onNodeWithContentDescription("Thumbnail 3").performClick()
            rule.onNodeWithContentDescription("Page 3").assertIsDisplayed()
            // Pages are drawn at the pane's width, thumbnails 120 px wide, each at the page's 3:4 aspect.
            rule.waitUntil(10_000) {
                // An integer check: a width of 300 needs a height of 400, since 300*4/3 = 400.
                rule.onNodeWithContentDescription("Page 3").fetchSemanticsNode().size.let { it.width * 4 / 3 == it.height }
            }
            // A 120 px wide thumbnail of a 300x400 page is 160 high (120*400/300), and distinct
            // folds repeated draws into one entry.
            assertEquals(listOf(120 to 160), FilePdfRenderer.rendered.filter { it.first == 120 }.distinct())
        }
    }

    @Test
    fun htmlLoadsOfflineInWebView() {
        val html = "<!DOCTYPE html><html><body><h1>Hi</h1><img src=\"https://example.com/x.png\"></body></html>"
        val file = tmp.newFile("page.html").apply { writeText(html) }
        // The WebView appears only once the page is shown, so the view tree is polled for it
        // before it is inspected.
        open(file) { scenario ->
            rule.waitUntil(10_000) { scenario.webView() != null }
            scenario.onActivity {
                val view = scenario.webView()!!
                // The file's text reaches the view unchanged through loadDataWithBaseURL.
                assertEquals(html, shadowOf(view).lastLoadDataWithBaseURL.data)
                assertTrue(view.settings.blockNetworkLoads)
                assertSame(OfflineWebViewClient, shadowOf(view).webViewClient)
                // An http(s) resource gets an empty response, a bundled asset loads as usual.
                assertNull(OfflineWebViewClient.shouldInterceptRequest(view, request("https://example.com/x.png"))!!.data)
                assertNull(OfflineWebViewClient.shouldInterceptRequest(view, request("file:///android_asset/render/a.css")))
                assertTrue(OfflineWebViewClient.shouldOverrideUrlLoading(view, request("https://example.com/")))
            }
        }
    }

    @Test
    fun unknownBinaryShowsSizeAndHexHead() {
        // Four marked bytes and 16 zeros make 20 bytes.
        val file = tmp.newFile("blob.xyz").apply { writeBytes(byteArrayOf(0, 1, 0xFE.toByte(), 'A'.code.toByte()) + ByteArray(16)) }
        open(file) {
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Size: 20 B").fetchSemanticsNodes().isNotEmpty() }
            // Each hex row starts with an eight-digit hex offset. The first row holds bytes 0 to
            // 15, so the next starts at 00000010 with the last four zeros.
            rule.onNodeWithText("00000000  00 01 fe 41", substring = true).assertIsDisplayed()
            rule.onNodeWithText("00000010  00 00 00 00", substring = true).assertIsDisplayed()
        }
    }

    @Test
    fun selectScoresEachFormat() {
        // Only the name and the head bytes vary, and the size passed is the head's length.
        fun pick(name: String, head: ByteArray) =
            RendererRegistry.select(FileMeta(name, null, head.size.toLong(), head))
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0)
        // The extension match ignores case, and an empty head still picks by name.
        assertSame(ImageRenderer, pick("photo.JPG", byteArrayOf()))
        assertSame(ImageRenderer, pick("noext", png))
        assertSame(ImageRenderer, pick("noext", byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0)))
        assertSame(ImageRenderer, pick("noext", "RIFF\u0000\u0000\u0000\u0000WEBP".toByteArray()))
        assertSame(ImageRenderer, pick("drawing", "<?xml version=\"1.0\"?>\n<svg xmlns=\"x\"/>".toByteArray()))
        assertSame(PdfFormatRenderer, pick("doc.pdf", byteArrayOf()))
        assertSame(PdfFormatRenderer, pick("download", "%PDF-1.7\n\u0000".toByteArray()))
        assertSame(HtmlRenderer, pick("index.htm", byteArrayOf()))
        // Leading spaces and an upper-case doctype still count as HTML.
        assertSame(HtmlRenderer, pick("saved", "  <!DOCTYPE HTML><html>".toByteArray()))
        // Plain XML is text, and a short head that only starts like a magic is not an image.
        assertSame(PlainTextRenderer, pick("data", "<?xml version=\"1.0\"?><a/>".toByteArray()))
        assertSame(BinaryFallbackRenderer, pick("blob", byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 0)))
        // An unknown extension with an unknown head falls to the binary renderer.
        assertSame(BinaryFallbackRenderer, pick("blob.xyz", byteArrayOf(0, 1, 2)))
    }

    /** A real PDF of blank pages (Robolectric's PdfDocument cannot write one: its native document is a stub). */
    private fun pdf(pages: Int): ByteArray {
        // Object 1 is the catalog, object 2 the page tree, and objects 3 onward the pages; for
        // pages = 3 the Kids array is [3 0 R 4 0 R 5 0 R] with /Count 3.
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [${(3 until 3 + pages).joinToString(" ") { "$it 0 R" }}] /Count $pages >>") +
            List(pages) { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >>" }
        val out = StringBuilder("%PDF-1.4\n")
        // Each object's offset is taken before it is appended; the text is ASCII, so character
        // offsets equal byte offsets in the encoded result.
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        // The table starts with the free entry for object 0, so it covers objects.size + 1
        // entries, which is 6 with three pages.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each in-use entry is a 10-digit offset, generation 00000 and n, padded with a trailing
        // space to the fixed entry width.
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        // startxref gives the offset where the xref table begins, which was recorded before the
        // table was written.
        return out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toString().toByteArray()
    }

    private fun ActivityScenario<MainActivity>.webView(): WebView? {
        var found: WebView? = null
        // onActivity runs the search on the main thread and returns after it, so found is set when
        // it is read below.
        onActivity { found = it.window.decorView.find() }
        return found
    }

    /**
     * Searches depth first: the view itself if it is a WebView, otherwise the first match among
     * its children in order.
     */
    private fun View.find(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }

    /**
     * Only the URL matters to OfflineWebViewClient, and the other members return fixed values.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

/** Stands in for the PDF engine Robolectric lacks: counts the pages of the real file it is handed. */
@Implements(PdfRenderer::class)
class FilePdfRenderer {
    /**
     * The PdfRenderer being replaced, handed to each page as its parent.
     */
    @RealObject lateinit var real: PdfRenderer
    private var pages = 0

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Reads the whole file and counts page objects; \b excludes "/Type /Pages", so pdf(3)
        // gives 3, not 4.
        pages = Regex("/Type /Page\\b").findAll(FileInputStream(input.fileDescriptor).readBytes().decodeToString()).count()
    }

    @Implementation fun getPageCount() = pages

    /**
     * Builds a Page through its (PdfRenderer, int) constructor, which under this config runs
     * BlankPdfPage's.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page =
        Shadow.newInstance(PdfRenderer.Page::class.java, arrayOf(PdfRenderer::class.java, Int::class.java), arrayOf(real, index))

    @Implementation fun close() {}

    companion object {
        /**
         * Shared across instances, and each render appends the bitmap's width and height.
         */
        val rendered = mutableListOf<Pair<Int, Int>>()
    }
}

/** A 300x400 page that draws itself blue, recording the size it was drawn at. */
@Implements(PdfRenderer.Page::class)
class BlankPdfPage {
    @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {}
    /**
     * A 300x400 page gives the 3:4 aspect checked in the PDF test.
     */
    @Implementation fun getWidth() = 300
    @Implementation fun getHeight() = 400

    @Implementation
    fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // The bitmap's size is the size the app chose to draw at, which the PDF test checks.
        FilePdfRenderer.rendered += bitmap.width to bitmap.height
        bitmap.eraseColor(Color.BLUE)
    }

    @Implementation fun close() {}
}
