package ai.belreria.render.ui

import ai.belreria.render.ui.theme.LocalMarkdownColors
import ai.belreria.render.web.IslandHtml
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** `#RRGGBB` (no alpha) for HTML/CSS embedding. */
fun Color.toCss(): String {
    val argb = toArgb()
    // Drops the alpha byte, so 0x80FF0000 becomes "#FF0000" and translucency is lost.
    val rgb = argb and 0x00FFFFFF
    return "#%06X".format(rgb)
}

/**
 * Maps the active Compose Material 3 + MarkdownColors palette to the [IslandHtml.Theme] the
 * web island needs. Recomputed only when the palette or the font scale changes.
 *
 * Auto light/dark inheritance from Compose's [MaterialTheme] keeps island visuals coherent
 * with native blocks — when the user toggles dark mode, both flip together.
 */
@Composable
fun rememberIslandTheme(fontScale: Float = 1f): IslandHtml.Theme {
    val cs = MaterialTheme.colorScheme
    val md = LocalMarkdownColors.current
    // A background below half brightness counts as dark, and both palettes are read on every
    // recomposition.
    val isDark = cs.background.luminance() < 0.5f
    return remember(cs, md, isDark, fontScale) {
        IslandHtml.Theme(
            dark = isDark,
            background = cs.background.toCss(),
            foreground = cs.onBackground.toCss(),
            muted = md.quoteText.toCss(),
            accent = cs.primary.toCss(),
            codeBackground = md.codeBackground.toCss(),
            fontScale = fontScale,
        )
    }
}

/**
 * The weights sum to 1, so white gives 1 and black gives 0. They apply to the stored channel
 * values.
 */
private fun Color.luminance(): Float = 0.2126f * red + 0.7152f * green + 0.0722f * blue
