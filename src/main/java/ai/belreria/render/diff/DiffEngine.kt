package ai.belreria.render.diff

/**
 * Line diff using Myers' O(ND) shortest-edit-script algorithm, with
 * hunk grouping (context lines around changes) and intra-line word spans.
 */
object DiffEngine {

    enum class ChangeKind { EQUAL, INSERT, DELETE }

    data class Span(val start: Int, val end: Int)

    /** One displayed line: kind + old/new line numbers + its intra-line word spans. */
    data class Line(
        val kind: ChangeKind,
        val oldNumber: Int?,
        val newNumber: Int?,
        val text: String,
        val words: List<Span> = emptyList(),
    )

    /** A contiguous region of change with its surrounding context lines. */
    data class Hunk(
        val oldStart: Int,
        val oldCount: Int,
        val newStart: Int,
        val newCount: Int,
        val lines: List<Line>,
    ) {
        val header: String get() = "@@ -$oldStart,$oldCount +$newStart,$newCount @@"
    }

    data class FileDiff(
        val hunks: List<Hunk>,
        val added: Int,
        val removed: Int,
        val binary: Boolean = false,
        val truncated: Boolean = false,
    ) {
        /**
         * A binary diff has no hunks yet still counts as a change.
         */
        val isEmpty: Boolean get() = hunks.isEmpty() && !binary
    }

    data class DiffOptions(
        /** Lines of unchanged context kept around each change. */
        val contextLines: Int = 3,
        /**
         * Paragraph mode: lines of 120 or more characters are re-split
         * at sentence boundaries before diffing.
         */
        val proseMode: Boolean = false,
        /** Compare lines with all whitespace runs collapsed to one space. */
        val ignoreWhitespace: Boolean = false,
    )

    /** Inputs with more lines than this are reported as truncated. */
    private const val MAX_LINES = 20_000

    fun diff(oldText: String, newText: String, options: DiffOptions = DiffOptions()): FileDiff {
        val oldLines = split(oldText, options.proseMode)
        val newLines = split(newText, options.proseMode)
        // Checked after the prose split, so sentence splitting can push a file over the limit.
        if (oldLines.size > MAX_LINES || newLines.size > MAX_LINES) {
            return FileDiff(emptyList(), 0, 0, truncated = true)
        }
        // Only comparison uses the key; emitted lines keep the original text, so whitespace-only
        // edits show as EQUAL.
        val key: (String) -> String =
            if (options.ignoreWhitespace) { s -> s.replace(Regex("\\s+"), " ").trim() } else { s -> s }
        val keyedOld = oldLines.map(key)
        val keyedNew = newLines.map(key)
        val script = myers(keyedOld, keyedNew)

        // Walk the script, numbering lines against the ORIGINAL (unkeyed) text.
        var oi = 0
        var ni = 0
        val lines = ArrayList<Line>()
        var added = 0
        var removed = 0
        for (op in script) {
            when (op) {
                ChangeKind.EQUAL -> {
                    lines += Line(op, oi + 1, ni + 1, oldLines[oi]); oi++; ni++
                }
                ChangeKind.DELETE -> {
                    lines += Line(op, oi + 1, null, oldLines[oi]); oi++; removed++
                }
                ChangeKind.INSERT -> {
                    lines += Line(op, null, ni + 1, newLines[ni]); ni++; added++
                }
            }
        }
        return FileDiff(hunks(withWordSpans(lines), options.contextLines), added, removed)
    }

    // ---- splitting (prose mode re-splits long lines by sentence) ----
    private val sentenceBreak = Regex("(?<=[.!?])\\s+(?=[A-Z\\p{Lu}(\\[\"'])")

    private fun split(text: String, prose: Boolean): List<String> {
        if (text.isEmpty()) return emptyList()
        // A trailing newline ends the last line rather than adding an empty one: "a\nb\n" gives
        // ["a", "b"].
        val raw = text.split("\n").let { if (it.lastOrNull() == "") it.dropLast(1) else it }
        if (!prose) return raw
        // Very long lines are split by sentence.
        return raw.flatMap { line ->
            if (line.length < 120) listOf(line) else sentences(line)
        }
    }

    private fun sentences(line: String): List<String> =
        line.split(sentenceBreak).filter { it.isNotEmpty() }

    // ---- Myers' algorithm ----

    /**
     * Myers' shortest edit script via the furthest-reaching D-path per
     * diagonal, then a traceback to recover EQUAL/INSERT/DELETE.
     * Operates on line keys.
     */
    private fun myers(a: List<String>, b: List<String>): List<ChangeKind> {
        val n = a.size
        val m = b.size
        if (n == 0) return List(m) { ChangeKind.INSERT }
        if (m == 0) return List(n) { ChangeKind.DELETE }
        val max = n + m
        // The edit distance searched is capped at 4000.
        val limit = minOf(max, 4000)
        val offset = max
        // Diagonals run from -max to max, and offset = max maps them to 0..2*max. At depth 0, k =
        // 0 reads the zeroed v[offset + 1], starting the search at x = 0.
        var v = IntArray(2 * max + 1)
        val trace = ArrayList<IntArray>(limit + 1)

        for (depth in 0..limit) {
            // Only diagonals -depth..depth+1 are read back for this depth, so only that slice is
            // kept, with diagonal k at index k + depth.
            trace += v.copyOfRange(offset - depth, minOf(offset + depth + 2, v.size))
            for (k in -depth..depth step 2) {
                // Take the neighbour diagonal that reached further: step down from k+1 when it is
                // ahead, or when k is the lower edge and k-1 does not exist.
                var x = if (k == -depth || (k != depth && v[offset + k - 1] < v[offset + k + 1])) {
                    v[offset + k + 1] // move down (insert)
                } else {
                    v[offset + k - 1] + 1 // move right (delete)
                }
                var y = x - k
                // Follow the diagonal (equal lines) as far as possible.
                while (x < n && y < m && a[x] == b[y]) {
                    x++
                    y++
                }
                v[offset + k] = x
                if (x >= n && y >= m) {
                    // trace[d] holds v's slice as it stood before depth d, so backtrack reads the
                    // endpoints of the (d-1)-paths that depth d extended from.
                    return backtrack(trace, a, b)
                }
            }
        }
        // Distance exceeded the cap: report everything as changed.
        val out = ArrayList<ChangeKind>(n + m)
        repeat(n) { out += ChangeKind.DELETE }
        repeat(m) { out += ChangeKind.INSERT }
        return out
    }

    private fun backtrack(trace: List<IntArray>, a: List<String>, b: List<String>): List<ChangeKind> {
        val script = ArrayDeque<ChangeKind>()
        var x = a.size
        var y = b.size
        for (depth in trace.indices.reversed()) {
            val v = trace[depth]
            val k = x - y
            // Repeats the forward step's choice, so prevK is the diagonal this depth came from. At
            // depth 0 it yields prevX = 0, prevY = -1, letting the snake run back to the origin.
            val prevK = if (k == -depth || (k != depth && v[depth + k - 1] < v[depth + k + 1])) k + 1 else k - 1
            val prevX = v[depth + prevK]
            val prevY = prevX - prevK
            // The snake (equal run) this depth's edit followed.
            while (x > prevX && y > prevY) {
                script.addFirst(ChangeKind.EQUAL)
                x--
                y--
            }
            // Depth 0 is a pure snake with no edit to emit.
            if (depth > 0) {
                if (x == prevX) {
                    // Only y advanced: a line present only in b → insert.
                    script.addFirst(ChangeKind.INSERT)
                    y--
                } else {
                    script.addFirst(ChangeKind.DELETE)
                    x--
                }
            }
        }
        return script.toList()
    }

    // ---- intra-line word spans ----

    /**
     * For a run of deletes followed by an equally long run of inserts,
     * attach word-level spans marking the changed part of each line pair.
     */
    private fun withWordSpans(lines: List<Line>): List<Line> {
        val out = lines.toMutableList()
        var i = 0
        while (i < out.size) {
            if (out[i].kind != ChangeKind.DELETE) {
                i++
                continue
            }
            var d = i
            while (d < out.size && out[d].kind == ChangeKind.DELETE) d++
            var ins = d
            while (ins < out.size && out[ins].kind == ChangeKind.INSERT) ins++
            // Pair each deleted line with the inserted line at the same position.
            if (d - i == ins - d && d - i > 0) {
                for (offset in 0 until d - i) {
                    val del = out[i + offset]
                    val add = out[d + offset]
                    val (delSpans, addSpans) = wordSpans(del.text, add.text)
                    out[i + offset] = del.copy(words = delSpans)
                    out[d + offset] = add.copy(words = addSpans)
                }
            }
            // Resumes after the insert run, so those lines are not scanned again as a new delete
            // run.
            i = if (ins > i) ins else i + 1
        }
        return out
    }

    /** Common prefix/suffix of words → the changed middle, as [start,end) spans. */
    internal fun wordSpans(oldText: String, newText: String): Pair<List<Span>, List<Span>> {
        val oldW = tokenize(oldText)
        val newW = tokenize(newText)
        var p = 0
        while (p < oldW.size && p < newW.size && oldW[p].second == newW[p].second) p++
        var oe = oldW.size
        var ne = newW.size
        // Stops at p so prefix and suffix never overlap. "foo bar baz" vs "foo qux baz": p = 2, oe
        // = ne = 3, giving [4,7) in both.
        while (oe > p && ne > p && oldW[oe - 1].second == newW[ne - 1].second) {
            oe--
            ne--
        }
        return spanOf(oldW, p, oe, oldText) to spanOf(newW, p, ne, newText)
    }

    private fun spanOf(tokens: List<Pair<Int, String>>, from: Int, to: Int, text: String): List<Span> {
        if (from >= to) return emptyList()
        val start = tokens[from].first
        // The span ends where the first suffix token starts, or at text end when there is no
        // suffix.
        val end = if (to < tokens.size) tokens[to].first else text.length
        return listOf(Span(start, end))
    }

    /**
     * The last branch is zero-width and splits camelCase, so "fooBar" yields "foo" and "Bar".
     */
    private val wordBoundary = Regex("(\\s+|[^\\p{L}\\p{N}_]|(?<=[a-z0-9])(?=[A-Z]))")

    /** (offset, token) pairs covering [text] — words, whitespace runs, or
     *  single punctuation characters are each tokens. */
    private fun tokenize(text: String): List<Pair<Int, String>> {
        val out = ArrayList<Pair<Int, String>>()
        var last = 0
        for (m in wordBoundary.findAll(text)) {
            if (m.range.first > last) out += last to text.substring(last, m.range.first)
            // Zero-width camelCase matches add no token; for them range.last + 1 equals
            // range.first, so last stays at the split point.
            if (m.value.isNotEmpty()) out += m.range.first to m.value
            last = m.range.last + 1
        }
        if (last < text.length) out += last to text.substring(last)
        return out
    }

    // ---- hunk grouping ----

    /**
     * Keep change regions plus [context] lines of EQUAL text around them;
     * everything else is left out. An entirely-equal input yields no hunks.
     */
    private fun hunks(lines: List<Line>, context: Int): List<Hunk> {
        if (lines.all { it.kind == ChangeKind.EQUAL }) return emptyList()
        val keep = BooleanArray(lines.size)
        lines.forEachIndexed { idx, line ->
            if (line.kind != ChangeKind.EQUAL) {
                // Changes within 2 * context lines of each other get touching kept ranges and
                // merge into one hunk.
                for (c in (idx - context).coerceAtLeast(0)..(idx + context).coerceAtMost(lines.size - 1)) {
                    keep[c] = true
                }
            }
        }
        val out = ArrayList<Hunk>()
        var i = 0
        while (i < lines.size) {
            if (!keep[i]) {
                i++
                continue
            }
            val start = i
            while (i < lines.size && keep[i]) i++
            val region = lines.subList(start, i)
            out += Hunk(
                oldStart = region.firstNotNullOfOrNull { it.oldNumber } ?: 0,
                oldCount = region.count { it.oldNumber != null },
                newStart = region.firstNotNullOfOrNull { it.newNumber } ?: 0,
                newCount = region.count { it.newNumber != null },
                lines = region.toList(),
            )
        }
        return out
    }
}
