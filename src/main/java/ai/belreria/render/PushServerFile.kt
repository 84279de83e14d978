package ai.belreria.render

import android.net.Uri

import java.io.File

/** Opens [file] as a local document without adding it to recents. */
internal fun ShellViewModel.openPushServerFile(file: File) {
    // Arguments are positional, so reordering open's parameters silently changes their meaning.
    open(Uri.fromFile(file), false, null, false)
}
