package ai.belreria.render.data

/** User-tunable reader settings, persisted across launches. */
data class ReaderSettings(
    val themeMode: ThemeMode = ThemeMode.System,
    val fontScale: Float = 1.0f,
    val serif: Boolean = false,
    val readingWidthDp: Int = 720,
)
