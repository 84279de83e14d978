/*
 * Shows a PDF as a strip of thumbnails above a scrolling column of full-width pages. Render opens
 * the file as a PdfHandle on the IO dispatcher through produceState, and shows a spinner, then the
 * pages or an error message; the handle is closed when the composable leaves or the file changes.
 * The strip and the column both render through that one handle, which serialises renders and
 * close. Each visible item renders its own bitmap, and a tapped thumbnail scrolls the column to
 * its page through the shared list state.
 */
package ai.belreria.render.format.renderers

import ai.belreria.render.format.DocumentRenderer
import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.Payload
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererHost
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** PDF pages drawn by the platform's PdfRenderer, under a strip of page thumbnails. */
object PdfFormatRenderer : DocumentRenderer {
    override val id = "pdf"
    /**
     * Render casts the payload to Payload.LocalFile, so this kind and that cast must change
     * together.
     */
    override val payloadKind = PayloadKind.LOCAL_FILE

    /**
     * An extension wins over content, e.g. "scan.bin" that starts with "%PDF-" scores 90 and
     * "notes.pdf" scores 100.
     */
    override fun score(meta: FileMeta): Int = when {
        meta.extension == "pdf" -> 100
        meta.headStartsWith("%PDF-".toByteArray()) || meta.mime == "application/pdf" -> 90
        else -> 0
    }

    @Composable
    override fun Render(doc: OpenDocument, host: RendererHost, modifier: Modifier) {
        // The cast throws if the loader delivered any other payload kind.
        val file = (doc.payload as Payload.LocalFile).file
        // Null while opening; a failure when the file is no readable PDF.
        val opened by produceState<Result<PdfHandle>?>(null, file) {
            // runCatching keeps an open failure, e.g. a file that is no PDF, as a value for the
            // error branch instead of letting it escape the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { PdfHandle(file) } }
            value = result
            // The renderer stays open while the document is shown and closes when it leaves.
            awaitDispose { result.onSuccess { it.close() } }
        }
        // A local copy of the delegated state lets the null and success checks smart-cast it.
        val result = opened
        when {
            result == null -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // isSuccess was checked, so getOrThrow returns the handle.
            result.isSuccess -> Pages(result.getOrThrow(), modifier)
            else -> Text("Cannot open ${doc.meta.name}: ${result.exceptionOrNull()?.message}", modifier.padding(16.dp))
        }
    }

    @Composable
    private fun Pages(handle: PdfHandle, modifier: Modifier) {
        // Shared by the page column and the thumbnail clicks, which scroll it.
        val listState = rememberLazyListState()
        val scope = rememberCoroutineScope()
        Column(modifier) {
            LazyRow(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Thumbnails are keyed on the handle and page, so each one renders once while the
                // handle stays the same.
                items(handle.pageCount) { page ->
                    val thumbnail by produceState<Bitmap?>(null, handle, page) { ThumbnailProducer(handle, page)(this) }
                    PageImage(
                        thumbnail,
                        "Thumbnail ${page + 1}",
                        Modifier.width(48.dp).clickable(onClick = LaunchScrollToPage(scope, listState, page)),
                    )
                }
            }
            // Pages are rendered at the pane's width in pixels, so they stay sharp.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Keyed into each page's produceState, so a pane resize renders the visible pages
                // again at the new width.
                val widthPx = constraints.maxWidth
                LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(handle.pageCount) { page ->
                        val bitmap by produceState<Bitmap?>(null, handle, page, widthPx) {
                            // After close, render returns null, so a late item keeps its
                            // placeholder.
                            value = withContext(Dispatchers.IO) { handle.render(page, widthPx) }
                        }
                        PageImage(bitmap, "Page ${page + 1}", Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }

    /** A page bitmap, or a blank page-shaped placeholder until it is rendered. */
    @Composable
    private fun PageImage(bitmap: Bitmap?, label: String, modifier: Modifier) {
        Box(modifier.semantics { contentDescription = label }) {
            if (bitmap == null) {
                // The placeholder gives an unrendered page some height, so the column does not
                // collapse while bitmaps load.
                Box(Modifier.fillMaxWidth().aspectRatio(0.707f).background(MaterialTheme.colorScheme.surfaceVariant))
            } else {
                Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth())
            }
        }
    }

    /**
     * One open PDF. PdfRenderer keeps one page open at a time and is not thread-safe, so renders
     * and [close] are serialised on the handle.
     */
    class PdfHandle(file: File) : Closeable {
        // PdfRenderer owns the descriptor and closes it with itself.
        private val renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        /**
         * Checked under the lock by render, so a call that comes after close returns null instead
         * of touching the closed renderer.
         */
        private var closed = false
        val pageCount: Int = renderer.pageCount

        /** Blocking: [page] drawn [widthPx] wide at its own aspect; null once the document has left. */
        @Synchronized
        fun render(page: Int, widthPx: Int): Bitmap? {
            if (closed) return null
            // The height keeps the page's aspect with integer division, e.g. 1080 px wide for a
            // 612 by 792 page gives 1080 * 792 / 612 = 1397 px. use closes the page before
            // returning, because only one page may be open at a time.
            return renderer.openPage(page).use { pdfPage ->
                val bitmap = Bitmap.createBitmap(widthPx, widthPx * pdfPage.height / pdfPage.width, Bitmap.Config.ARGB_8888)
                // Pages draw no background of their own.
                bitmap.eraseColor(Color.WHITE)
                // With no clip and no transform, the page is scaled to fill the whole bitmap.
                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap
            }
        }

        @Synchronized
        override fun close() {
            // The flag is set before closing, under the same lock, so a render that is waiting for
            // the lock sees it and returns null.
            closed = true
            renderer.close()
        }
    }
}

/**
 * The suspending body of a thumbnail's produceState. It renders the page 120 px wide and publishes
 * the bitmap, or null once the handle is closed.
 */
private class ThumbnailProducer(
    private val handle: PdfFormatRenderer.PdfHandle,
    private val page: Int,
) {
    suspend operator fun invoke(scope: ProduceStateScope<Bitmap?>) {
        // Render the thumbnail on the IO dispatcher, then publish it as the produced state.
        val thumbnail =
            withContext(Dispatchers.IO) {
                handle.render(page, 120)
            }
        scope.value = thumbnail
    }
}

/**
 * A thumbnail's click handler, kept as a function object that holds its scope, list state and
 * page.
 */
private class LaunchScrollToPage(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val page: Int,
) : () -> Unit {
    override operator fun invoke() {
        // Page indices match item indices, because the column has one item per page in the same
        // order. scrollToItem jumps without animation.
        scope.launch { listState.scrollToItem(page) }
    }
}
