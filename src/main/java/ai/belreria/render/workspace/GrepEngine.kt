/*
 * Walks a document tree recursively and scans text files line by line for a case-insensitive
 * literal or regex match, emitting each hit as it is found and ending with a summary. The local
 * walk function lists each directory and layers any `.gitignore` rules found there onto the
 * IgnoreStack passed to its subdirectories. It also shares the filesScanned, hits and capped
 * counters with the scanFile callback. When the callback reaches the hit limit it sets capped and
 * returns false, which ends the current file, and capped checks stop the walk. Failures other than
 * cancellation become an Error event before Done.
 */
package ai.belreria.render.workspace

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * On-device workspace search: streams matches as they are found (a [Flow]), skipping
 * binary files, capping total hits and the size of any single file read, and honouring
 * `.gitignore`. Walks via [TreeAccess] over a SAF tree.
 */
object GrepEngine {
    /**
     * The hit that reaches this count is still emitted, then capped is set and the walk stops.
     */
    private const val MAX_HITS = 500
    /**
     * Files whose reported size exceeds this are skipped and not counted in filesScanned.
     */
    private const val MAX_FILE_BYTES = 1_500_000L
    private const val MAX_PREVIEW = 200

    /**
     * Streams matches for [query] under [treeUri], ending with [GrepEvent.Done]. Runs on
     * [Dispatchers.IO]; cancellation is observed per entry.
     */
    fun search(context: Context, treeUri: Uri, query: String, useRegex: Boolean): Flow<GrepEvent> = flow {
        // An invalid pattern emits one Error and ends the flow without a Done event.
        val regex = if (useRegex) {
            try {
                Regex(query, RegexOption.IGNORE_CASE)
            } catch (e: Exception) {
                emit(GrepEvent.Error("Bad regex: ${e.message}"))
                return@flow
            }
        } else null

        var filesScanned = 0
        var hits = 0
        var capped = false

        // relPath is "" at the root; childStack is handed to subdirectories only, so a directory's
        // rules never reach its siblings.
        suspend fun walk(dirDocId: String, relPath: String, stack: IgnoreStack) {
            if (capped) return
            currentCoroutineContext().ensureActive()
            val children = TreeAccess.listChildren(context, treeUri, dirDocId)
            var childStack = stack
            // `.gitignore` before the filter, so it takes effect on the rest of this pass.
            children.firstOrNull { !it.isDir && it.name == ".gitignore" }?.uri?.let { guri ->
                TreeAccess.readSmallText(context, guri)?.let { text ->
                    childStack.push(relPath, GitIgnore.parse(text))
                }?.let { pushed -> childStack = pushed }
            }
            for (child in children) {
                // Rechecked per child because a hit in the previous file may have set capped.
                if (capped) return
                currentCoroutineContext().ensureActive()
                // For example, relPath "src" and child "a.kt" give "src/a.kt", while at the root
                // the result is just "a.kt".
                val childRel = if (relPath.isEmpty()) child.name else "$relPath/${child.name}"
                if (childStack.isIgnored(childRel, child.isDir)) continue
                if (child.isDir) {
                    walk(child.docId, childRel, childStack)
                } else if (child.sizeBytes <= MAX_FILE_BYTES) {
                    // Counted before opening, so files that fail to open or are skipped as binary
                    // still count.
                    filesScanned++
                    scanFile(context, child, childRel, query, regex) { hit ->
                        hits++
                        emit(GrepEvent.Hit(hit))
                        if (hits >= MAX_HITS) capped = true
                        !capped
                    }
                }
            }
        }

        try {
            walk(TreeAccess.rootDocId(treeUri), "", IgnoreStack.ROOT)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            emit(GrepEvent.Error(t.message ?: "search failed"))
        }
        // Still emitted after a caught failure, carrying the counts reached so far.
        emit(GrepEvent.Done(filesScanned, hits, capped))
    }.flowOn(Dispatchers.IO)

    /**
     * Reads [entry] line by line and hands each match to [onHit] until it returns false.
     * Files with a NUL byte in their first 512 bytes are treated as binary and skipped.
     */
    private suspend inline fun scanFile(
        context: Context,
        entry: TreeEntry,
        relPath: String,
        query: String,
        regex: Regex?,
        onHit: (GrepHit) -> Boolean,
    ) {
        // A failed open or a null stream silently skips the file.
        val stream = try {
            context.contentResolver.openInputStream(entry.uri)
        } catch (t: Throwable) {
            return
        } ?: return
        stream.use { raw ->
            val input = if (raw is BufferedInputStream) raw else BufferedInputStream(raw)
            // The mark lets reset rewind after the probe, so the reader starts at byte 0.
            input.mark(512)
            val probe = ByteArray(512)
            val n = input.read(probe)
            // An empty file gives n of -1, passes this check and yields no lines.
            if (n > 0 && probe.take(n).any { it == 0.toByte() }) return // binary
            input.reset()
            val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
            var lineNo = 0
            while (true) {
                val text = reader.readLine() ?: break
                lineNo++
                val range = if (regex != null) {
                    regex.find(text)?.range
                } else {
                    val i = text.indexOf(query, ignoreCase = true)
                    // For example, "foo" found at index 4 gives the range 4 until 7.
                    if (i >= 0) i until i + query.length else null
                }
                if (range != null) {
                    // For a match at 250..254 in a 300-char line, both offsets clamp to 200, which
                    // leaves an empty highlight.
                    val preview = if (text.length > MAX_PREVIEW) text.take(MAX_PREVIEW) else text
                    val keepGoing = onHit(
                        GrepHit(
                            uri = entry.uri,
                            fileName = entry.name,
                            relPath = relPath,
                            line = lineNo,
                            preview = preview,
                            matchStart = range.first.coerceAtMost(preview.length),
                            matchEnd = (range.last + 1).coerceAtMost(preview.length),
                        ),
                    )
                    // Only the first match on each line is reported.
                    if (!keepGoing) return
                }
            }
        }
    }
}
