/*
 * Draws the main document pane from shared shell state: a spinner while loading, an empty state
 * that opens file or folder pickers when there is no document, and otherwise the document's own
 * renderer.
 */
package ai.belreria.render.ui

import ai.belreria.render.ShellState
import ai.belreria.render.format.RendererHost
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class DocumentPane(
    private val state: ShellState,
    private val openDocument: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val openTypes: Array<String>,
    private val openTree: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val host: RendererHost,
) {
    // Spinner while loading, the empty state without a document, otherwise the document's renderer.
    @Composable
    operator fun invoke(paneModifier: Modifier) {
        Box(paneModifier) {
            // Read once, so the null check and the render call below see the same document.
            val doc = state.document
            // Checked first, so the spinner shows even while a document is still set.
            if (state.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (doc == null) {
                // remember reuses these callbacks across recompositions until a launcher or the
                // type array instance changes.
                val onOpenFile = remember(openDocument, openTypes) { { openDocument.launch(openTypes) } }
                val onOpenFolder = remember(openTree) { { openTree.launch(null) } }
                EmptyState(onOpenFile, onOpenFolder)
            } else {
                // The document supplies its own renderer and gets the host and the full pane size.
                doc.renderer.Render(doc, host, Modifier.fillMaxSize())
            }
        }
    }
}
