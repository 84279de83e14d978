/*
 * Turns text with ANSI SGR escapes into styled spans, or removes those escapes. parse walks the
 * escape matches in order. For each one, it first emits the text before the match with the current
 * color and bold state, then updates that state from the match's codes. Colors are packed 0xRRGGBB
 * ints, and 256-color indices are resolved through xterm256.
 */
package ai.belreria.render.format.notebook

/**
 * Parse ANSI SGR escape sequences (ESC [ params m) from text using [0m=reset,
 * [1m=bold, [22m=unbold, [30-37]/[90-97] basic fg, [38;5;n] 256-color fg,
 * [38;2;r;g;b] truecolor fg, [39m=default fg. Other escapes are ignored.
 */
object Ansi {
    data class Span(val text: String, val color: Int?, val bold: Boolean)

    private val escape = Regex("\u001B\\[([0-9;]*)m")

    /** The 8 basic colors (SGR 30-37); index i is code 30+i. */
    private val basic = intArrayOf(
        0x555555, 0xCC3333, 0x2FA84F, 0xB58900, 0x3A7BD5, 0xA347BA, 0x1E9AA0, 0xAAAAAA,
    )

    /** The 8 bright variants (SGR 90-97); index j is code 90+j. */
    private val bright = intArrayOf(
        0x888888, 0xF06060, 0x5FD07F, 0xE0B040, 0x6AA9F5, 0xC77DE0, 0x4FC7CC, 0xEEEEEE,
    )

    fun parse(text: String): List<Span> {
        /**
         * When there is no ESC character, the result is a single unstyled span, even for empty
         * text.
         */
        if (!text.contains('\u001B')) return listOf(Span(text, null, false))
        val spans = ArrayList<Span>()
        var cursor = 0
        var color: Int? = null
        var bold = false

        /**
         * Emits the text from cursor up to end with the style that was active before the current
         * escape. Empty runs, such as those between adjacent escapes, are skipped.
         */
        fun push(end: Int) {
            if (end > cursor) spans.add(Span(text.substring(cursor, end), color, bold))
        }

        for (m in escape.findAll(text)) {
            push(m.range.first)
            // Moves past the escape so that its characters never appear in any span.
            cursor = m.range.last + 1
            // Blank parameters count as 0, so "1;" yields [1, 0] and a bare "ESC[m" yields [0].
            // Values that toIntOrNull cannot parse, such as overflowing digits, are dropped.
            val params = m.groupValues[1].split(';').mapNotNull {
                it.trim().ifEmpty { "0" }.toIntOrNull()
            }
            // Treat an empty parameter list as a reset.
            val codes = if (params.isEmpty()) listOf(0) else params
            var i = 0
            while (i < codes.size) {
                when (val code = codes[i]) {
                    0 -> { color = null; bold = false }
                    1 -> bold = true
                    22 -> bold = false
                    39 -> color = null
                    in 30..37 -> color = basic[code - 30]
                    in 90..97 -> color = bright[code - 90]
                    38 -> {
                        when (codes.getOrNull(i + 1)) {
                            // For 38;5;n, the palette index after the 5 is consumed with it, and a
                            // missing index defaults to 0.
                            5 -> {
                                color = xterm256(codes.getOrNull(i + 2) ?: 0)
                                i += 2
                            }
                            // For 38;2;r;g;b, the components are packed as given, so
                            // 38;2;255;128;0 gives 0xFF8000. Missing components default to 0.
                            2 -> {
                                val r = codes.getOrNull(i + 2) ?: 0
                                val g = codes.getOrNull(i + 3) ?: 0
                                val b = codes.getOrNull(i + 4) ?: 0
                                color = (r shl 16) or (g shl 8) or b
                                i += 4
                            }
                            else -> {}
                        }
                    }
                    else -> {}
                }
                i++
            }
        }
        /**
         * Flushes the text after the last escape with the final style.
         */
        push(text.length)
        return spans
    }

    /**
     * Removes only escapes that match escape, so other escape sequences stay in the text.
     */
    fun strip(text: String): String = text.replace(escape, "")

    /** 256-color palette index (0-255). */
    private fun xterm256(index: Int): Int = when {
        index < 8 -> basic[index]
        index < 16 -> bright[index - 8]
        // In the 6x6x6 cube, q holds base-6 digits for r, g and b. For example, index 196 gives
        // q=180, so r=255, g=0 and b=0, which is 0xFF0000.
        index < 232 -> {
            val q = index - 16
            val levels = intArrayOf(0, 95, 135, 175, 215, 255)
            val r = levels[q / 36 % 6]
            val g = levels[q / 6 % 6]
            val b = levels[q % 6]
            (r shl 16) or (g shl 8) or b
        }
        else -> {
            // The grayscale ramp steps by 10 from 8, so index 232 gives 0x080808 and index 255
            // gives level 238.
            val v = ((index - 232) * 10 + 8).coerceIn(0, 255)
            (v shl 16) or (v shl 8) or v
        }
    }
}
