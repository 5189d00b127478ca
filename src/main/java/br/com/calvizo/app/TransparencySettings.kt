/*
 * Shows a slider for the overlay panel's background transparency, in percent, backed by the shared
 * transparency holder. Dragging passes each value through DisplayPreferences.overlayTransparency
 * into the holder, and the label re-reads the holder so it follows the drag. The value is written
 * to prefs under "overlay_transparency" only when the drag ends.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.TransparencySettings(
    prefs: SharedPreferences,
    languageChoice: MutableState<String>,
    transparency: MutableIntState,
) {
    Text(
        RYDAVOAppLocalized(languageChoice, "Transparência do semáforo", "Traffic-light transparency"),
        fontWeight = FontWeight.Bold,
    )
    Text(
        RYDAVOAppLocalized(languageChoice, "Transparência do fundo: ${transparency.intValue}%", "Panel background transparency: ${transparency.intValue}%"),
        fontSize = 13.sp,
    )
    Slider(
        value = transparency.intValue.toFloat(),
        onValueChange = remember { { transparency.intValue = DisplayPreferences.overlayTransparency(it.toInt()) } },
        valueRange = 0f..60f,
        steps = 11,
        // Persisted only once the drag ends.
        onValueChangeFinished = remember(prefs) { { prefs.edit().putInt("overlay_transparency", transparency.intValue).apply() } },
    )
    Text(RYDAVOAppLocalized(languageChoice, "0% = opaco · 60% = mais transparente. Números e alertas permanecem opacos.", "0% opaque · 60% translucent. Text and alerts stay opaque."), color = Muted, fontSize = 11.sp)
}
