package ai.belreria.render.format

/**
 * Static file facts collected once when a document opens. Renderers
 * see this when being scored.
 */
class FileMeta(
    val name: String,
    val mime: String?,
    val sizeBytes: Long,
    /**
     * Leading bytes of the file. We use this for magic-byte and
     * text-shape sniffing without forcing a UTF-8 decode that might
     * throw on arbitrary binary.
     */
    val head: ByteArray,
) {
    /** Lowercase file extension without the leading dot, or "". */
    val extension: String = name.substringAfterLast('.', "").lowercase()

    /** ISO-8859-1 string view of [head] for cheap content checks. */
    val headText: String by lazy { head.toString(Charsets.ISO_8859_1) }

    /** True if a null byte appears in [head] — strong binary signal. */
    val looksBinary: Boolean by lazy { head.any { it == 0.toByte() } }

    /**
     * Checks magic at offset in head, returning false on a short head instead of reading past its
     * end.
     */
    fun headStartsWith(magic: ByteArray, offset: Int = 0): Boolean {
        // E.g. a 4-byte magic at offset 4 needs at least 8 head bytes.
        if (head.size < magic.size + offset) return false
        for (i in magic.indices) if (head[offset + i] != magic[i]) return false
        return true
    }
}
