/*
 * Builds the overlay settings controls: a radio group that picks the floating card model, and a
 * field with a save button for how many seconds the card stays shown. Each radio tap sets
 * overlayMode at once and persists the key through RYDAVOAppConfigure under "overlay_mode". The
 * seconds field changes only displaySeconds in memory. The value reaches prefs only when the save
 * button parses it successfully, and the result is reported through notice. Every visible text
 * comes from RYDAVOAppLocalized, given languageChoice plus a Portuguese and an English string.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.OverlaySettingsCard(
    prefs: SharedPreferences,
    languageChoice: MutableState<String>,
    overlayMode: MutableState<String>,
    displaySeconds: MutableState<String>,
    notice: MutableState<String>,
) {
    Text(RYDAVOAppLocalized(languageChoice, "Modelo do card flutuante", "Floating card model"), fontWeight = FontWeight.Bold)
    // Each pair maps a RydavoOverlaySettings key to its label. A radio is selected only when
    // overlayMode holds exactly that key, so a value matching none of the three leaves all of them
    // unselected.
    listOf(RydavoOverlaySettings.COMPACT to RYDAVOAppLocalized(languageChoice, "O1 · compacto vertical", "O1 · vertical compact"), RydavoOverlaySettings.HORIZONTAL to RYDAVOAppLocalized(languageChoice, "O2 · horizontal", "O2 · horizontal"), RydavoOverlaySettings.SIMPLE to RYDAVOAppLocalized(languageChoice, "O3 · simples, só dados", "O3 · data only")).forEach { (key, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = overlayMode.value == key,
                onClick = remember(key, prefs) { {
                    overlayMode.value = key
                    // The in-memory state and the stored setting are both written on every tap,
                    // including a tap on the option that is already selected.
                    RYDAVOAppConfigure(prefs, "overlay_mode", key)
                } },
            )
            Text(label, fontSize = 13.sp)
        }
    }
    Text(RYDAVOAppLocalized(languageChoice, "O2 é a seleção inicial provisória. A escolha fica salva no aparelho.", "O2 is the provisional initial selection. Your choice is saved."), color = Muted, fontSize = 11.sp)
    OutlinedTextField(
        value = displaySeconds.value,
        onValueChange = remember { { displaySeconds.value = it } },
        modifier = Modifier.fillMaxWidth(),
        label = { DurationFieldLabel(languageChoice) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
    // The lambda is remembered only on prefs. It reads displaySeconds, notice and languageChoice
    // through their holders at click time.
    SolidButton(RYDAVOAppLocalized(languageChoice, "Salvar tempo do cartão", "Save card duration"), onClick = remember(prefs) { {
        val seconds = OfferDisplayDuration.parseSeconds(displaySeconds.value)
        // A null result from parseSeconds is treated as invalid input. Nothing is stored, and only
        // the error notice changes.
        if (seconds == null) {
            notice.value = RYDAVOAppLocalized(languageChoice, "Informe um número inteiro de segundos maior que zero.", "Enter a positive whole number of seconds.")
        } else {
            // The value is stored as a Long under OfferDisplayDuration.PREF_SECONDS. apply()
            // queues the write without blocking the click.
            prefs.edit().putLong(OfferDisplayDuration.PREF_SECONDS, seconds).apply()
            // Writing back the parsed Long's text makes the field show exactly the value that was
            // stored.
            displaySeconds.value = seconds.toString()
            notice.value = RYDAVOAppLocalized(languageChoice, "Tempo salvo. Vale para as próximas ofertas.", "Duration saved for upcoming offers.")
        }
    } })
    HelpText(RYDAVOAppLocalized(languageChoice, "Escolha o prazo antes de iniciar a sessão. Ele começa quando o cartão aparece e não reinicia ao atualizar dados, fonte ou áudio. Alterações valem para as próximas ofertas.", "Choose a duration before starting the session. It starts when the card appears and does not restart on data, font or audio updates. Changes apply to upcoming offers."), color = Muted, fontSize = 11.sp)
}
