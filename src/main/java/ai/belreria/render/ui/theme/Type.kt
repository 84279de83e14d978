/*
 * Builds the Material 3 type scale used for reading. Each listed slot goes through readingStyle
 * with a size and line height that are multiplied by the host's fontScale, while the font family
 * is chosen once for all slots.
 */
package ai.belreria.render.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

/**
 * The renderer's default text scale. All sizes are `sp`-based, so they follow
 * the system font size and accessibility settings ("large text") for free.
 */
fun readingTypography(fontScale: Float, serif: Boolean): Typography {
    // Serif applies to every slot, headings and labels included; there is no mixed setting.
    val family = if (serif) FontFamily.Serif else FontFamily.SansSerif
    // Slots not listed keep Material 3 defaults, which are neither scaled by fontScale nor
    // switched to serif.
    return Typography(
        displaySmall = readingStyle(fontScale, family, 30f, 38f, FontWeight.Bold, letterSpacing = -0.4f),
        headlineLarge = readingStyle(fontScale, family, 27f, 34f, FontWeight.Bold, letterSpacing = -0.3f),
        headlineMedium = readingStyle(fontScale, family, 23f, 30f, FontWeight.SemiBold, letterSpacing = -0.2f),
        headlineSmall = readingStyle(fontScale, family, 20f, 27f, FontWeight.SemiBold),
        titleLarge = readingStyle(fontScale, family, 18f, 25f, FontWeight.SemiBold),
        titleMedium = readingStyle(fontScale, family, 16f, 22f, FontWeight.SemiBold),
        titleSmall = readingStyle(fontScale, family, 15f, 21f, FontWeight.Medium),
        // Message body text.
        bodyLarge = readingStyle(fontScale, family, 17f, 28f),
        bodyMedium = readingStyle(fontScale, family, 15f, 24f),
        bodySmall = readingStyle(fontScale, family, 13f, 20f),
        labelLarge = readingStyle(fontScale, family, 14f, 20f, FontWeight.Medium),
        labelMedium = readingStyle(fontScale, family, 12f, 16f, FontWeight.Medium),
        labelSmall = readingStyle(fontScale, family, 11f, 15f, FontWeight.Medium),
    )
}

/**
 * Size and line height scale together, so their ratio holds: bodyLarge at fontScale 1.2 gives
 * 20.4sp text on a 33.6sp line. Letter spacing is not scaled. Centered, untrimmed line height
 * splits the extra space evenly above and below each line, the first and last included.
 */
private fun readingStyle(
    fontScale: Float,
    family: FontFamily,
    size: Float,
    lineHeight: Float,
    weight: FontWeight = FontWeight.Normal,
    letterSpacing: Float = 0f,
): TextStyle = TextStyle(
    fontFamily = family,
    fontWeight = weight,
    fontSize = (size * fontScale).sp,
    lineHeight = (lineHeight * fontScale).sp,
    letterSpacing = letterSpacing.sp,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)
