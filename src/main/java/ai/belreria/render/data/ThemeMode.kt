package ai.belreria.render.data

/** Theme preference for the reader. */
enum class ThemeMode { System, Light, Dark }
