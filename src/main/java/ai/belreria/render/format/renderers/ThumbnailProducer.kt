package ai.belreria.render.format.renderers

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ThumbnailProducer(
    private val handle: PdfFormatRenderer.PdfHandle,
    private val page: Int,
) {
    private suspend operator fun invoke(scope: ProduceStateScope<Bitmap?>) {
        // Render the thumbnail on the IO dispatcher, then publish it as the produced state.
        val thumbnail =
            withContext(Dispatchers.IO) {
                handle.render(page, 120)
            }
        // The value is assigned only after the render completes; if render throws, the state keeps
        // its previous value.
        scope.value = thumbnail
    }
}
