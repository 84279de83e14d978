package ai.belreria.render.workspace

import android.net.Uri

/**
 * matchStart and matchEnd are offsets into preview, not into the file.
 */
data class GrepHit(
    /** Uri of the file that matched. */
    val uri: Uri,
    val fileName: String,
    /** Workspace-relative path, e.g. "src/main/kotlin/Foo.kt". */
    val relPath: String,
    /** Line number of the match. */
    val line: Int,
    /** Preview of the matching line. */
    val preview: String,
    /** Start of the match within [preview]. */
    val matchStart: Int,
    val matchEnd: Int,
)
