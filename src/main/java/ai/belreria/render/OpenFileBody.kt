/*
 * Loads a document by URI and, on success, saves it as the last document, starts watching it and
 * writes it into the shell state in one update; on failure, only loading and error change.
 */
package ai.belreria.render

import ai.belreria.render.data.DocumentLoader
import ai.belreria.render.workspace.FileRef

import android.app.Application
import android.net.Uri

import kotlinx.coroutines.flow.update

/** Open a document by URI: load it, commit it to the viewer, and optionally record it in recents. */
internal suspend fun ShellViewModel.openFileBody(
    app: Application,
    uri: Uri,
    remember: Boolean,
    targetLine: Int?,
) {
    DocumentLoader.load(app, uri)
        .onSuccess { doc ->
            prefs.setLastDocument(uri)
            watchDocument(uri)
            // With remember false, the recents list stays as the state currently holds it.
            val nextRecents: List<FileRef> = if (remember) {
                store.pushRecent(FileRef(uri, doc.meta.name))
            } else _state.value.recents
            _state.update {
                it.copy(
                    loading = false,
                    document = doc,
                    displayName = doc.meta.name,
                    error = null,
                    targetLine = targetLine,
                    find = it.find.copy(total = 0, activeIndex = 0),
                    recents = nextRecents,
                )
            }
        }
        .onFailure { err ->
            _state.update {
                // A null exception message falls back to a fixed text; the current document stays
                // in state.
                it.copy(
                    loading = false,
                    error = err.message ?: "Could not open that file.",
                )
            }
        }
}
