/*
 * Resolves the renderer's look from three host settings. FoldRenderTheme first turns the theme
 * mode into one dark flag, and that flag picks both the Material color scheme and the markdown
 * chrome pair, so the two always agree on light or dark. The markdown pair is provided through
 * LocalMarkdownColors, and content is wrapped in MaterialTheme, so composables below read colors
 * from MaterialTheme or codePalette().
 */
package ai.belreria.render.ui.theme

import ai.belreria.render.data.ThemeMode
import ai.belreria.render.markdown.CodeHighlighter
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed fallback palettes, used below Android 12. Slots not set here keep
 * the Material 3 defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF3A5FCD),
    secondary = Color(0xFF5B6B8C),
    background = Color(0xFFFCFCFD),
    surface = Color(0xFFFCFCFD),
    surfaceVariant = Color(0xFFEDEFF4),
)

/**
 * Dark counterpart of LightColors with the same five slots set; chosen only when the dark flag is
 * set below Android 12.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9FB6FF),
    secondary = Color(0xFFA8B6D0),
    background = Color(0xFF11141A),
    surface = Color(0xFF11141A),
    surfaceVariant = Color(0xFF1D222B),
)

/**
 * Light markdown chrome. The syntax palette takes its five colors by position, so their order must
 * match CodeHighlighter.Palette's constructor.
 */
private val LightMarkdown = MarkdownColors(
    codeBackground = Color(0xFFF3F4F8),
    codeText = Color(0xFF22262E),
    quoteBar = Color(0xFFC3CBDA),
    quoteText = Color(0xFF515A6B),
    tableBorder = Color(0xFFDDE1E9),
    tableHeaderBackground = Color(0xFFF0F2F6),
    inlineCodeBackground = Color(0xFFECEEF4),
    rule = Color(0xFFDDE1E9),
    syntax = CodeHighlighter.Palette(
        Color(0xFF9A2E9E),
        Color(0xFF1F7A33),
        Color(0xFF7C8493),
        Color(0xFFB2560D),
        Color(0xFF2B6CB0),
    ),
)

/**
 * Dark markdown chrome, used whenever the dark flag is set, on every API level; same positional
 * order as LightMarkdown.
 */
private val DarkMarkdown = MarkdownColors(
    codeBackground = Color(0xFF181C24),
    codeText = Color(0xFFDDE2EA),
    quoteBar = Color(0xFF39414F),
    quoteText = Color(0xFFAAB3C2),
    tableBorder = Color(0xFF2A303B),
    tableHeaderBackground = Color(0xFF1B2029),
    inlineCodeBackground = Color(0xFF20262F),
    rule = Color(0xFF2A303B),
    syntax = CodeHighlighter.Palette(
        Color(0xFFE08BE6),
        Color(0xFF87D89B),
        Color(0xFF77808F),
        Color(0xFFF0A868),
        Color(0xFF8FB8E8),
    ),
)

/**
 * The resolved markdown chrome palette.
 * Defaults to the light pair so previews outside [FoldRenderTheme] render.
 */
val LocalMarkdownColors = staticCompositionLocalOf { LightMarkdown }

/**
 * The active syntax palette from [LocalMarkdownColors].
 */
@Composable
fun codePalette(): CodeHighlighter.Palette = LocalMarkdownColors.current.syntax

/**
 * The renderer's theme shell: Material 3 color schemes (dynamic color on
 * Android 12+, the fixed palettes above otherwise), the matching markdown
 * palette, and the [readingTypography] scale adjusted by [fontScale] and
 * [serif].
 */
@Composable
fun FoldRenderTheme(
    themeMode: ThemeMode,
    fontScale: Float,
    serif: Boolean,
    content: @Composable () -> Unit,
) {
    // System follows the device setting and updates with it; Light and Dark ignore it. As an
    // expression this when must be exhaustive, so a new ThemeMode fails to compile until mapped
    // here.
    val darkTheme = when (themeMode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }

    // Dynamic color (Android 12+), else the fixed fallback.
    val context = LocalContext.current
    val colorScheme = when {
        // On API 31 and up the scheme comes from the system's dynamic colors through the context,
        // so the fixed palettes are never used there.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> DarkColors
        else -> LightColors
    }
    val markdown = if (darkTheme) DarkMarkdown else LightMarkdown

    // LocalMarkdownColors is static, so a light/dark switch recomposes everything inside this
    // provider, not only its readers.
    CompositionLocalProvider(LocalMarkdownColors provides markdown) {
        // Typography is rebuilt on every recomposition from fontScale and serif; it is not
        // remembered.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = readingTypography(fontScale = fontScale, serif = serif),
            content = content,
        )
    }
}
