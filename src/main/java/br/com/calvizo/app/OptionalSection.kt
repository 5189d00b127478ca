/*
 * Provides two composables for the settings screen. One places the overlay settings card inside a
 * CardBox and forwards the preferences and state holders unchanged. The other is a titled section
 * that can be opened and closed, and it composes its body only while open.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.OverlayOptionalSection(
    prefs: SharedPreferences,
    languageChoice: MutableState<String>,
    overlayMode: MutableState<String>,
    displaySeconds: MutableState<String>,
    notice: MutableState<String>,
) {
    // The caller's MutableState holders are passed straight through, so edits made in the card
    // show up wherever else those same holders are read.
    CardBox { OverlaySettingsCard(prefs, languageChoice, overlayMode, displaySeconds, notice) }
}

/**
 * A titled section that starts closed; tapping the title opens or closes it. The open state
 * survives recomposition and configuration changes.
 */
@Composable
internal fun OptionalSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The saved flag belongs to this call site's position in the composition, so each
    // OptionalSection on a screen opens and closes independently.
    val open = rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) { open.value = !open.value }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // The arrow shows ▲ while open and ▼ while closed. It sits in its own Text so the
            // title keeps the remaining row width through weight(1f).
            Text(if (open.value) "▲" else "▼", color = Muted, fontSize = 12.sp)
        }
        // While closed, the content lambda is not invoked at all. State that its composables
        // remember is dropped and starts fresh on reopening.
        if (open.value) content()
        HorizontalDivider()
    }
}
