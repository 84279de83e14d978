package ai.belreria.render

import android.net.Uri
import android.os.FileObserver
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * OS-level change detection for an open document. Watches the document's
 * parent directory and filters events by FILE NAME, so a replacement of the
 * file by rename (MOVED_TO) is seen as well as in-place writes.
 */
@Suppress("DEPRECATION")
internal class DocumentFileObserver(
  parent: File,
  private val file: File,
  private val model: ShellViewModel,
  private val uri: Uri,
) : FileObserver(parent, CLOSE_WRITE or MOVED_TO or MODIFY) {
  override fun onEvent(event: Int, path: String?) {
    // A null path is not filtered out, so an event that carries no file name still schedules a
    // reload.
    if (path != null && path != file.name) return // a sibling in the dir, not us
    model.reloadJob?.cancel() // debounce: collapse a save burst into one reload
    model.reloadJob =
      model.viewModelScope.launch {
        // Each event cancels the previous job and restarts this 250 ms wait, so the reload runs
        // once events pause.
        delay(250)
        model.reloadInPlace(uri)
      }
  }
}
