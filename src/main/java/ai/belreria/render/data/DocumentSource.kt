package ai.belreria.render.data

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the document a shared/opened URI points at. Uses the ContentResolver
 * so it works for `content://` and `file://` URIs.
 */
object DocumentSource {

    /** Upper bound on the characters read from a document; larger sources are truncated. */
    private const val MAX_BYTES = 32 * 1024 * 1024

    /**
     * Read [uri] fully as UTF-8 text. Streams up to [MAX_BYTES] and marks the
     * result truncated if the source was larger. Never throws — failures land
     * in the returned [Result] so the UI can render an error state.
     */
    suspend fun load(context: Context, uri: Uri): Result<LoadedDocument> = withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver
            val displayName = displayName(resolver, uri)
            // A null stream becomes an IllegalStateException, which runCatching returns as a
            // failed Result.
            val stream = resolver.openInputStream(uri)
                ?: error("Could not open $displayName — the app that shared it may have revoked access.")

            // This is set inside the use block, so it is declared outside it for the result below.
            var truncated = false
            val text = stream.use { input ->
                val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
                val builder = StringBuilder()
                val buffer = CharArray(DEFAULT_BUFFER_SIZE)
                var total = 0
                while (true) {
                    val read = reader.read(buffer, 0, buffer.size)
                    if (read <= 0) break
                    // The cap counts decoded characters, not bytes, and the result is cut to
                    // exactly MAX_BYTES characters. With total at 33,554,000 and a read of 8,192,
                    // only the remaining 432 characters are appended.
                    if (total + read > MAX_BYTES) {
                        builder.append(buffer, 0, MAX_BYTES - total)
                        truncated = true
                        break
                    }
                    builder.append(buffer, 0, read)
                    total += read
                }
                builder.toString()
            }

            LoadedDocument(uri = uri, displayName = displayName, text = text, truncated = truncated)
        }
    }

    /**
     * Best-effort attempt to persist read permission for [uri]; failures are
     * ignored.
     */
    fun tryPersistPermission(context: Context, uri: Uri) {
        // This throws SecurityException when the grant is not persistable. That exception is
        // swallowed here.
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }

    /**
     * Resolve a human-friendly file name (falls back to the URI's last
     * segment). Prefers the `OpenableColumns.DISPLAY_NAME` column that
     * providers expose.
     */
    private fun displayName(resolver: ContentResolver, uri: Uri): String {
        // File URIs skip the provider query and use their last path segment directly.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.lastPathSegment ?: "document"
        }
        val fromProvider = runCatching {
            resolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )
        }.getOrNull()?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // Only the first row is read. A missing column or an empty cursor yields null and
            // falls through to the URI segment.
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
        }
        // A document URI's last segment may hold a decoded id such as "primary:Dir/child.md", so
        // only "child.md" is kept.
        return fromProvider ?: uri.lastPathSegment?.substringAfterLast('/') ?: "document"
    }
}
