package ai.belreria.render.data

import ai.belreria.render.format.FileMeta
import ai.belreria.render.format.OpenDocument
import ai.belreria.render.format.Payload
import ai.belreria.render.format.PayloadKind
import ai.belreria.render.format.RendererRegistry
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DocumentLoader {
  /**
   * Resolves a picked/opened URI into a format-neutral [OpenDocument],
   * self-dispatching its renderer on a background thread.
   *
   * Contract:
   *  - The payload is materialized per [ai.belreria.render.format.DocumentRenderer.payloadKind], not guessed by MIME.
   *  - Both content URIs and direct file URIs are accepted.
   *  - Never throws: every failure is returned as a [Result.failure].
   */
  suspend fun load(
    context: Context,
    uri: Uri,
  ): Result<OpenDocument> =
    withContext(Dispatchers.IO) {
      runCatching {
        val resolver = context.contentResolver
        val (name, size) = resolver.nameAndSize(uri)
        // Only the first 512 bytes are read here; they go into FileMeta so renderer selection can
        // inspect the content, not just the name and type.
        val head =
          resolver.openInputStream(uri)?.use { it.readUpTo(512) }
            ?: error("Could not open $name — access may have been revoked.")
        // Generic types say nothing about the format, so they become null instead of steering
        // selection.
        val mime = resolver.getType(uri).takeUnless { it == "application/octet-stream" || it == "*/*" }
        val meta = FileMeta(name = name, mime = mime, sizeBytes = size, head = head)
        val descriptor = RendererRegistry.select(meta)
        val payload =
          when (descriptor.payloadKind) {
            PayloadKind.TEXT -> resolver.readText(uri, name)
            PayloadKind.LOCAL_FILE -> Payload.LocalFile(copyToCache(context, uri, meta))
            PayloadKind.URI -> Payload.Source(uri)
          }
        OpenDocument(
          uri = uri,
          meta = meta,
          payload = payload,
          renderer = descriptor,
        )
      }
    }

  private fun ContentResolver.nameAndSize(uri: Uri): Pair<String, Long> {
    if (uri.scheme == "file") {
      val file = File(uri.path ?: "")
      // File.length() returns 0, not -1, for a missing file, so such a file reports size 0 rather
      // than unknown.
      return (uri.lastPathSegment ?: "document") to file.length()
    }
    var name: String? = null
    // -1 marks an unknown size; it survives a failed query, a missing column or a null SIZE.
    var size = -1L
    runCatching {
      query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
    }.getOrNull()?.use { cursor ->
      if (cursor.moveToFirst()) {
        val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (nameIdx >= 0) name = cursor.getString(nameIdx)
        val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx)
      }
    }
    return (name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "document") to size
  }

  /** Streaming text read with a hard cap, never an unbounded full-file decode. */
  private fun ContentResolver.readText(uri: Uri, name: String): Payload.Text {
    val stream = openInputStream(uri) ?: error("Could not open $name — access may have been revoked.")
    var truncated = false
    val text =
      stream.use { input ->
        val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
        val sb = StringBuilder()
        val buf = CharArray(DEFAULT_BUFFER_SIZE)
        while (true) {
          val read = reader.read(buf)
          if (read <= 0) break
          // The cap counts the chars held in sb. Near the cap only the remainder is appended: with
          // 100 chars left and 8192 read, 100 are kept and truncated is set.
          if (sb.length + read > MAX_TEXT_BYTES) {
            sb.append(buf, 0, MAX_TEXT_BYTES - sb.length)
            truncated = true
            break
          }
          sb.append(buf, 0, read)
        }
        sb.toString()
      }
    return Payload.Text(text, truncated)
  }

  private const val MAX_TEXT_BYTES = 32 * 1024 * 1024

  private fun copyToCache(
    context: Context,
    uri: Uri,
    meta: FileMeta,
  ): File {
    val dir = File(context.cacheDir, "docs").apply { mkdirs() }
    // The key pairs the URI's hash with the size, e.g. 12345_2048.pdf, so the same URI at a new
    // size gets a new snapshot file.
    val key = "${uri.toString().hashCode()}_${meta.sizeBytes}.${meta.extension.ifEmpty { "bin" }}"
    val out = File(dir, key)
    // Reuse an existing snapshot when its length matches (or the size is unknown).
    if (!out.exists() || (meta.sizeBytes >= 0 && out.length() != meta.sizeBytes)) {
      val input = context.contentResolver.openInputStream(uri) ?: error("Could not read ${meta.name}.")
      // The copy takes the snapshot's name only once complete, so a copy that fails midway is
      // never reused.
      val part = File(dir, "$key.part")
      input.use { src -> FileOutputStream(part).use { src.copyTo(it) } }
      part.renameTo(out)
    }
    return out
  }
}
