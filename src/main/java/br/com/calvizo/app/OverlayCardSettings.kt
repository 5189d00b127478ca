/*
 * Renders the settings for the floating card's look: text size, font style, background colour and
 * three per-colour pulse toggles. Each control reads a Compose state object supplied by the caller
 * and writes the new value back to it, so anything else observing the same state recomposes at
 * once. The value is then persisted to the SharedPreferences passed in, either directly or through
 * configure. Labels come from localized, which gets languageChoice and a Portuguese and an English
 * string.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Configurações da aparência do card flutuante; cada alteração é gravada
 * na SharedPreferences.
 */
class OverlayCardSettings(
    private val prefs: SharedPreferences,
    private val languageChoice: MutableState<String>,
    private val overlayFontSize: MutableIntState,
    private val overlayFontStyle: MutableState<String>,
    private val overlayCardColor: MutableState<String>,
    private val flashGreen: MutableState<Boolean>,
    private val flashYellow: MutableState<Boolean>,
    private val flashRed: MutableState<Boolean>,
) {
    /**
     * Content is a member extension on ColumnScope, so a caller needs this instance and a
     * ColumnScope receiver at the same time, for example with(settings) { Content() } inside a
     * Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            localized(languageChoice, "Visual do card flutuante", "Floating card appearance"),
            fontWeight = FontWeight.Bold,
        )
        // This label and the slider below both read overlayFontSize.intValue, so the label follows
        // the thumb while dragging. The range 12..20 with steps = 7 adds seven stops between the
        // ends, which gives nine whole-number positions from 12 to 20. Each raw float is truncated
        // with toInt() and passed through DisplayPreferences.fontSizeSp before it becomes state; a
        // thumb at 15.0 yields 15.
        Text(
            localized(
                languageChoice,
                "Tamanho das letras: ${overlayFontSize.intValue} sp",
                "Text size: ${overlayFontSize.intValue} sp",
            ),
            fontSize = 13.sp,
        )
        // Tamanho salvo só ao soltar o controle deslizante.
        Slider(
            value = overlayFontSize.intValue.toFloat(),
            onValueChange = {
                overlayFontSize.intValue = DisplayPreferences.fontSizeSp(it.toInt())
            },
            valueRange = 12f..20f,
            steps = 7,
            onValueChangeFinished = {
                prefs.edit().putInt(
                    "overlay_font_size",
                    overlayFontSize.intValue,
                ).apply()
            },
        )
        Text(
            localized(languageChoice, "Estilo das letras", "Font style"),
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per allowed style. Because selected is a plain equality check against the
            // current value, a stored style outside allowedFontStyles leaves no chip highlighted.
            // A click sets the state before calling configure with the key "overlay_font_style".
            DisplayPreferences.allowedFontStyles.forEach { style ->
                FilterChip(
                    selected = overlayFontStyle.value == style,
                    onClick = {
                        overlayFontStyle.value = style
                        configure(prefs, "overlay_font_style", style)
                    },
                    label = { fontStyleLabel(style) },
                )
            }
        }
        Text(
            localized(languageChoice, "Cor de fundo do card", "Card background"),
            fontWeight = FontWeight.SemiBold,
        )
        // Builds one row per allowed colour. The radio buttons act as one exclusive group because
        // each compares its colour with the same single overlayCardColor value.
        DisplayPreferences.allowedCardColors.forEach { color ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Maps a colour id to its label. "black" shows the fixed text "Black" in either
                // language, and any id other than the three named ones falls through to the dark
                // mint label.
                Text(
                    when (color) {
                        "emerald" -> localized(
                            languageChoice,
                            "Esmeralda",
                            "Emerald",
                        )
                        "black" -> "Black"
                        "charcoal" -> localized(
                            languageChoice,
                            "Carvão",
                            "Charcoal",
                        )
                        else -> localized(
                            languageChoice,
                            "Menta escura",
                            "Dark mint",
                        )
                    },
                    modifier = Modifier.weight(1f),
                )
                // Updates the shared state first, so the selection moves immediately, and then
                // calls configure with the key "overlay_card_color".
                RadioButton(
                    selected = overlayCardColor.value == color,
                    onClick = {
                        overlayCardColor.value = color
                        configure(prefs, "overlay_card_color", color)
                    },
                )
            }
        }
        // This help text explains the pulse toggles that follow, which act on the lit lamp of the
        // mini traffic light.
        HelpText(
            text = localized(
                languageChoice,
                "Minissemáforo: somente a luz da classificação atual fica acesa. Os pulsos atuam nessa luz; o cartão permanece estável.",
                "Mini traffic light: only the current grade is lit. Pulses affect that lamp; the card stays stable.",
            ),
            color = Muted,
            fontSize = 11.sp,
        )
        // Each of the three pulse rows holds its own boolean under its own key:
        // overlay_flash_green, overlay_flash_yellow and overlay_flash_red. apply() updates the
        // in-memory preferences and writes to disk in the background, returning no success result.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                localized(
                    languageChoice,
                    "Piscar verde em nova corrida boa",
                    "Pulse green on newly confirmed good offer",
                ),
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
            )
            // Sets the state before saving so the switch reflects the tap even before the write
            // completes.
            Switch(
                checked = flashGreen.value,
                onCheckedChange = {
                    flashGreen.value = it
                    prefs.edit().putBoolean("overlay_flash_green", it).apply()
                },
            )
        }
        // Yellow pulse toggle, stored under "overlay_flash_yellow".
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                localized(
                    languageChoice,
                    "Piscar amarelo · motorista decide",
                    "Pulse yellow · driver decides",
                ),
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
            )
            Switch(
                checked = flashYellow.value,
                onCheckedChange = {
                    flashYellow.value = it
                    prefs.edit().putBoolean("overlay_flash_yellow", it).apply()
                },
            )
        }
        // Red pulse toggle, stored under "overlay_flash_red".
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                localized(
                    languageChoice,
                    "Piscar vermelho · corrida ruim",
                    "Pulse red · poor offer",
                ),
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
            )
            Switch(
                checked = flashRed.value,
                onCheckedChange = {
                    flashRed.value = it
                    prefs.edit().putBoolean("overlay_flash_red", it).apply()
                },
            )
        }
        // This footnote covers all three pulse switches above it.
        Text(
            localized(
                languageChoice,
                "Dois pulsos na luz selecionada após uma nova oferta. Ao terminar, ela permanece acesa. Desligado por padrão.",
                "Two pulses on the selected lamp for a new offer; it remains lit afterwards. Off by default.",
            ),
            color = Muted,
            fontSize = 11.sp,
        )
    }
}
