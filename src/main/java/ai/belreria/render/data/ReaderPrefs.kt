/*
 * Persists reader settings, the last opened document and per-document scroll positions in a
 * private SharedPreferences file named "reader". The defaults in load match those of
 * ReaderSettings, and every write is committed with apply, which writes in the background. Scroll
 * positions are stored as "index:offset" strings under keys derived from the URI.
 */
package ai.belreria.render.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/**
 * Lightweight SharedPreferences persistence for reader settings.
 */
class ReaderPrefs(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("reader", Context.MODE_PRIVATE)

    /**
     * A missing or unknown stored theme name makes valueOf throw, and runCatching turns that into
     * System.
     */
    fun load(): ReaderSettings = ReaderSettings(
        themeMode = runCatching { ThemeMode.valueOf(prefs.getString(KEY_THEME, null) ?: "System") }
            .getOrDefault(ThemeMode.System),
        fontScale = prefs.getFloat(KEY_FONT_SCALE, 1.0f),
        serif = prefs.getBoolean(KEY_SERIF, false),
        readingWidthDp = prefs.getInt(KEY_WIDTH, 720),
    )

    fun save(settings: ReaderSettings) {
        prefs.edit()
            .putString(KEY_THEME, settings.themeMode.name)
            .putFloat(KEY_FONT_SCALE, settings.fontScale)
            .putBoolean(KEY_SERIF, settings.serif)
            .putInt(KEY_WIDTH, settings.readingWidthDp)
            .apply()
    }

    /** Last opened document URI. */
    fun lastDocument(): Uri? = prefs.getString(KEY_LAST_DOC, null)?.let(Uri::parse)

    fun setLastDocument(uri: Uri?) {
        prefs.edit().apply {
            // A null URI removes the entry, so lastDocument then returns null.
            if (uri == null) remove(KEY_LAST_DOC) else putString(KEY_LAST_DOC, uri.toString())
        }.apply()
    }

    /** Saved scroll position (index + offset) for a document, keyed by URI. */
    fun scrollPosition(uri: Uri?): Pair<Int, Int> {
        if (uri == null) return 0 to 0
        val key = scrollKey(uri.toString())
        val raw = prefs.getString(key, null) ?: return 0 to 0
        // A missing or unparsable part becomes 0; for example, "12:x" gives 12 to 0.
        val parts = raw.split(':')
        return (parts.getOrNull(0)?.toIntOrNull() ?: 0) to (parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    fun setScrollPosition(uri: Uri?, index: Int, offset: Int) {
        if (uri == null) return
        prefs.edit().putString(scrollKey(uri.toString()), "$index:$offset").apply()
    }

    /**
     * URIs whose strings share a hashCode map to the same key.
     */
    private fun scrollKey(uri: String) = "scroll_${uri.hashCode()}"

    private companion object {
        const val KEY_THEME = "theme_mode"
        const val KEY_FONT_SCALE = "font_scale"
        const val KEY_SERIF = "serif"
        const val KEY_WIDTH = "reading_width"
        const val KEY_LAST_DOC = "last_document"
    }
}
