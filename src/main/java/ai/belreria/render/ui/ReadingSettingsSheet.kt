package ai.belreria.render.ui

import ai.belreria.render.data.ReaderSettings
import ai.belreria.render.data.ThemeMode
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Edits the reader settings: theme, font scale, serif type and reading width. Each change goes
 * through [onChange] at once, so the screen behind the sheet follows it while the sheet is open.
 */
@Composable
fun ReadingSettingsSheet(
    settings: ReaderSettings,
    onChange: ((ReaderSettings) -> ReaderSettings) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Reading settings", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeMode.entries.forEach { mode ->
                FilterChip(
                    selected = settings.themeMode == mode,
                    onClick = { onChange { it.copy(themeMode = mode) } },
                    label = { Text(mode.name) },
                )
            }
        }
        // Shown as a percentage: a scale of 1.1 reads "Font size 110%".
        Text("Font size ${(settings.fontScale * 100).roundToInt()}%")
        // Steps of 0.1 from 0.8 to 1.6: eight intervals, so seven stops between the ends.
        Slider(
            value = settings.fontScale,
            onValueChange = { scale -> onChange { it.copy(fontScale = scale) } },
            valueRange = 0.8f..1.6f,
            steps = 7,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Serif font", Modifier.weight(1f))
            Switch(checked = settings.serif, onCheckedChange = { serif -> onChange { it.copy(serif = serif) } })
        }
        Text("Reading width ${settings.readingWidthDp} dp")
        // Steps of 80 dp from 480 to 1200, which keeps the default of 720 on a stop.
        Slider(
            value = settings.readingWidthDp.toFloat(),
            onValueChange = { width -> onChange { it.copy(readingWidthDp = width.roundToInt()) } },
            valueRange = 480f..1200f,
            steps = 8,
        )
    }
}
