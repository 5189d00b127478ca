package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Wraps the overlay settings in a CardBox and passes every argument through unchanged.
 */
@Composable
internal fun ColumnScope.OverlayOptionalSection(
    prefs: SharedPreferences,
    languageChoice: MutableState<String>,
    overlayMode: MutableState<String>,
    displaySeconds: MutableState<String>,
    notice: MutableState<String>,
) {
    CardBox { OverlaySettingsCard(prefs, languageChoice, overlayMode, displaySeconds, notice) }
}
