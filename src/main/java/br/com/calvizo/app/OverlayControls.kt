/*
 * Compose controls for the floating card's settings: a column of numbered slot buttons, each with
 * a dropdown of every metric, and a labelled on/off switch. Neither control holds state of its
 * own. The caller owns the metric list, the open slot and the enabled flag, and each control
 * changes them only through the callbacks or by editing the passed list.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The floating card's four metric slots. Tapping a slot opens its menu (openSlot names the open
 * one); choosing a metric goes through RydavoOverlaySettings.replaceMetric, so a metric already in
 * another slot swaps places, and the list is saved as "overlay_metrics".
 */
@Composable
internal fun OverlayMetricAssignmentControl(
    prefs: SharedPreferences,
    metrics: SnapshotStateList<String>,
    languageChoice: MutableState<String>,
    openSlot: Int?,
    onOpenSlot: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolved once from the saved choice and used for every label in this control.
    val language = DisplayPreferences.language(languageChoice.value)
    Column(modifier) {
        Text(localized(languageChoice, "Indicadores do card", "Card metrics"), fontWeight = FontWeight.Bold)
        // Iterates a copy of the list; slot is the zero-based index that replaceMetric and
        // openSlot use.
        metrics.toList().forEachIndexed { slot, current ->
            Box {
                OutlinedButton(onClick = { onOpenSlot(slot) }, modifier = Modifier.fillMaxWidth()) {
                    // Shown one-based, so index 0 reads as "1 · " plus the metric's label.
                    Text("${slot + 1} · ${DisplayPreferences.label(current, language)}")
                }
                // Only the menu whose slot equals openSlot is expanded, so at most one shows;
                // dismissing sets openSlot to null.
                DropdownMenu(expanded = openSlot == slot, onDismissRequest = { onOpenSlot(null) }) {
                    // Every metric is offered, including the one already in this slot.
                    DisplayPreferences.allMetrics.forEach { metric ->
                        DropdownMenuItem(text = { Text(DisplayPreferences.label(metric, language)) }, onClick = {
                            val next = RydavoOverlaySettings.replaceMetric(metrics.toList(), slot, metric)
                            metrics.clear()
                            metrics.addAll(next)
                            prefs.edit().putString("overlay_metrics", next.joinToString(",")).apply()
                            onOpenSlot(null)
                        })
                    }
                }
            }
        }
    }
}

/** The switch that lets the floating card be drawn at all ("overlay_display_enabled"). */
@Composable
internal fun OverlayDisplayControl(enabled: Boolean, language: String, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only "en" gives English; weight(1f) lets the text fill the row and pushes the switch to
        // the end.
        Text(
            if (language == "en") "Show the floating card" else "Exibir o card flutuante",
            Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
        // The switch shows the caller's enabled value, so it flips only when the caller updates it
        // after onChange.
        Switch(checked = enabled, onCheckedChange = onChange)
    }
}
