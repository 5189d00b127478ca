/*
 * Renders the jingle section of a settings screen: a switch and a test button for each of the
 * green and red offer cues, then a volume slider. All state lives in holders passed in by the
 * caller. Each control writes its holder first, so the UI updates, then saves to SharedPreferences
 * under "jingle_green", "jingle_red" or "jingle_volume". Every label picks its Portuguese or
 * English text through localized with languageChoice.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * This is a composable function type taking the ColumnScope, so callers inside a Column place it
 * directly with `JingleSettingsContent(...)(this)`.
 */
class JingleSettingsContent(
    private val activity: MainActivity,
    private val prefs: SharedPreferences,
    private val languageChoice: MutableState<String>,
    private val greenJingle: MutableState<Boolean>,
    private val jingleVolume: MutableIntState,
    private val notice: MutableState<String>,
    private val audioEnabled: MutableState<Boolean>,
    private val redJingle: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
            Text(localized(languageChoice, "Jingles do semáforo", "Traffic-light jingles"), fontWeight = FontWeight.Bold)
            HelpText(
                localized(languageChoice,
                    "Dois sons curtos e diferentes. Tocam somente ao confirmar nova oferta com classificação verde ou vermelha; nunca em atualizações periódicas.",
                    "Two distinct short cues, played only for a newly confirmed green or red offer, not during periodic refresh.",
                ),
                color = Muted, fontSize = 12.sp,
            )
            // Modifier.weight on the label pushes the switch to the row's end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(localized(languageChoice, "Verde · boa oportunidade", "Green · good offer"), Modifier.weight(1f))
                // The state is set before the apply() call, and apply() saves asynchronously, so
                // the toggle shows at once.
                Switch(
                    checked = greenJingle.value,
                    onCheckedChange = {
                        greenJingle.value = it
                        prefs.edit().putBoolean("jingle_green", it).apply()
                    },
                )
            }
            // JinglePlayer.play returns false when the sound fails to start. Only then is notice
            // set, and a later success leaves any earlier message in place. The button is disabled
            // while audioEnabled is false.
            OutlinedButton(
                onClick = {
                    if (!JinglePlayer.play(activity, true, jingleVolume.intValue)) {
                        notice.value = localized(languageChoice,
                            "Som não iniciado. Confira o volume de mídia e a saída de áudio.",
                            "Sound could not start. Check media volume and audio output.",
                        )
                    }
                },
                enabled = audioEnabled.value,
            ) { GreenTestLabel(languageChoice) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(localized(languageChoice, "Vermelho · oferta ruim", "Red · poor offer"), Modifier.weight(1f))
                Switch(
                    checked = redJingle.value,
                    onCheckedChange = {
                        redJingle.value = it
                        prefs.edit().putBoolean("jingle_red", it).apply()
                    },
                )
            }
            OutlinedButton(
                onClick = {
                    if (!JinglePlayer.play(activity, false, jingleVolume.intValue)) {
                        notice.value = localized(languageChoice,
                            "Som não iniciado. Confira o volume de mídia e a saída de áudio.",
                            "Sound could not start. Check media volume and audio output.",
                        )
                    }
                },
                enabled = audioEnabled.value,
            ) { RedTestLabel(languageChoice) }
            // This label reads the same intValue as the slider, so it shows the value after
            // DisplayPreferences.jingleVolume has processed it.
            Text(localized(languageChoice, "Volume dos jingles: ${jingleVolume.intValue}%", "Jingle volume: ${jingleVolume.intValue}%"), fontSize = 13.sp)
            // With range 0 to 100 and steps = 19, the slider has 21 positions 5 apart, for example
            // 0, 5, 10 … 100. Each change is converted with toInt() and passed through
            // DisplayPreferences.jingleVolume before it is stored. The value is saved only in
            // onValueChangeFinished, so preferences are written once per gesture, not on every
            // movement.
            Slider(
                value = jingleVolume.intValue.toFloat(),
                onValueChange = { jingleVolume.intValue = DisplayPreferences.jingleVolume(it.toInt()) },
                valueRange = 0f..100f,
                steps = 19,
                onValueChangeFinished = { prefs.edit().putInt("jingle_volume", jingleVolume.intValue).apply() },
            )
            HelpText(
                localized(languageChoice,
                    "O volume acompanha a mídia do Android e a saída conectada (celular/Bluetooth). Os sons começam desligados e não se repetem sem nova oferta.",
                    "Volume follows Android media volume and the connected speaker/Bluetooth output. Cues are opt-in and do not repeat without a new offer.",
                ),
                color = Muted, fontSize = 11.sp,
            )
    }
}
