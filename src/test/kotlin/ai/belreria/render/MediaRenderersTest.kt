package ai.belreria.render

import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.RendererRegistry
import ai.belreria.render.format.renderers.BinaryFallbackRenderer
import ai.belreria.render.format.renderers.HtmlRenderer
import ai.belreria.render.format.renderers.ImageRenderer
import ai.belreria.render.format.renderers.PdfFormatRenderer
import ai.belreria.render.format.renderers.PlainTextRenderer
import ai.belreria.render.web.OfflineWebViewClient
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfDocument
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
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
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
import org.robolectric.annotation.GraphicsMode

/** Issue 6: images, PDF, HTML pages and unknown binaries opened from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MediaRenderersTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private fun <T> open(file: File, block: (ActivityScenario<MainActivity>) -> T): T {
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        return ActivityScenario.launch<MainActivity>(intent).use(block)
    }

    @Test
    fun pngAndJpegShowAtTheirSize() {
        for ((name, format) in listOf("a.png" to Bitmap.CompressFormat.PNG, "b.jpg" to Bitmap.CompressFormat.JPEG)) {
            val file = tmp.newFile(name)
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            file.outputStream().use { bitmap.compress(format, 90, it) }
            open(file) {
                rule.waitUntil(10_000) {
                    rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().any { it.size == IntSize(64, 48) }
                }
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pdfPagesWithThumbnailStrip() {
        val file = tmp.newFile("three.pdf")
        val pdf = PdfDocument()
        for (n in 1..3) {
            val page = pdf.startPage(PdfDocument.PageInfo.Builder(300, 400, n).create())
            page.canvas.drawColor(Color.BLUE)
            pdf.finishPage(page)
        }
        file.outputStream().use { pdf.writeTo(it) }
        pdf.close()
        println("pdf bytes: ${file.length()} head=${file.readBytes().take(8)}")
        open(file) {
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Thumbnail 3").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Thumbnail 1").assertIsDisplayed()
            rule.onNodeWithContentDescription("Thumbnail 3").performClick()
            rule.onNodeWithContentDescription("Page 3").assertIsDisplayed()
        }
    }

    @Test
    fun htmlLoadsOfflineInWebView() {
        val html = "<!DOCTYPE html><html><body><h1>Hi</h1><img src=\"https://example.com/x.png\"></body></html>"
        val file = tmp.newFile("page.html").apply { writeText(html) }
        open(file) { scenario ->
            rule.waitUntil(10_000) { scenario.webView() != null }
            scenario.onActivity {
                val view = scenario.webView()!!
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
        val file = tmp.newFile("blob.xyz").apply { writeBytes(byteArrayOf(0, 1, 0xFE.toByte(), 'A'.code.toByte()) + ByteArray(16)) }
        open(file) {
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Size: 20 B").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("00000000  00 01 fe 41", substring = true).assertIsDisplayed()
            rule.onNodeWithText("00000010  00 00 00 00", substring = true).assertIsDisplayed()
        }
    }

    @Test
    fun selectScoresEachFormat() {
        fun pick(name: String, head: ByteArray, mime: String? = null) =
            RendererRegistry.select(FileMeta(name, mime, head.size.toLong(), head))
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0)
        assertSame(ImageRenderer, pick("photo.JPG", byteArrayOf()))
        assertSame(ImageRenderer, pick("noext", png))
        assertSame(ImageRenderer, pick("noext", byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0)))
        assertSame(ImageRenderer, pick("noext", "RIFF\u0000\u0000\u0000\u0000WEBP".toByteArray()))
        assertSame(ImageRenderer, pick("drawing", "<?xml version=\"1.0\"?>\n<svg xmlns=\"x\"/>".toByteArray()))
        assertSame(PdfFormatRenderer, pick("doc.pdf", byteArrayOf()))
        assertSame(PdfFormatRenderer, pick("download", "%PDF-1.7\n\u0000".toByteArray()))
        assertSame(HtmlRenderer, pick("index.htm", byteArrayOf()))
        assertSame(HtmlRenderer, pick("saved", "  <!DOCTYPE HTML><html>".toByteArray()))
        // Plain XML is text, and a short head that only starts like a magic is not an image.
        assertSame(PlainTextRenderer, pick("data", "<?xml version=\"1.0\"?><a/>".toByteArray()))
        assertSame(BinaryFallbackRenderer, pick("blob", byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 0)))
        assertSame(BinaryFallbackRenderer, pick("blob.xyz", byteArrayOf(0, 1, 2)))
    }

    private fun ActivityScenario<MainActivity>.webView(): WebView? {
        var found: WebView? = null
        onActivity { found = it.window.decorView.find() }
        return found
    }

    private fun View.find(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
