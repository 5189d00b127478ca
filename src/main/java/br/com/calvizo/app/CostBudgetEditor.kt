/*
 * Renders a bilingual cost-budget form whose entire state is one encoded string, seeded from
 * shared preferences and kept across recreation by rememberSaveable. Each keystroke copies the
 * draft with one field replaced, re-encodes it into that state and clears the saved flag. The
 * encoded string then keys both the decode and the totals calculation, so they rerun only when the
 * text changes. The work-plan inputs and the fixed cost fields share this write path, and the
 * totals card passes results to onApply.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

@Composable
fun CostBudgetEditor(language: String, onApply: (CostBudgetTotals, String) -> Boolean) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("rydavo", Context.MODE_PRIVATE)
    // Preferences are read only to build the initial value; afterwards the saveable state is what
    // survives recreation.
    val persisted = rememberSaveable { mutableStateOf(prefs.getString("driver_cost_budget", null)) }
    val encoded = persisted.value
    val draft = remember(encoded) { CostBudgetDraft.decode(encoded) }
    // totals stays null whenever input() yields null, which the totals card treats as an invalid
    // form.
    val totals = remember(encoded) { draft.input()?.let(CostBudgetEngine::calculate) }
    // Plain remember, so the confirmation flag is lost on recreation; every edit also resets it so
    // a stale confirmation never outlives a change.
    val saved = remember { mutableStateOf(false) }
    val locale = displayLocaleFor(language)
    // The formatter is rebuilt only when the language changes, unlike the locale, which is looked
    // up on every recomposition.
    val money = remember(language) { currencyFormatterFor(language) }

    OptionalSection(localized(language, "Compor custos · outros lançamentos", "Build cost budget · other expenses")) {
        CardBox {
            Text(localized(language, "Base mensal de trabalho", "Monthly work plan"), fontWeight = FontWeight.Bold)
            Text(localized(language,
                "Informe médias mensais do mesmo ano, incluindo os meses com menos trabalho. Registre também os km de embarque e deslocamentos sem passageiro. Campos de despesas vazios valem zero.",
                "Use monthly averages for the same year, including quieter months. Include pickup and empty work travel. Blank expense fields count as zero."), fontSize = 12.sp)
            listOf("km" to localized(language, "Km de trabalho por mês", "Work km per month"),
                "days" to localized(language, "Dias trabalhados por mês", "Work days per month"),
                "hours" to localized(language, "Horas de trabalho por dia", "Work hours per day"),
                "fuel" to localized(language, "Combustível · R$/litro", "Fuel · BRL/litre"),
                "efficiency" to localized(language, "Consumo real · km/litro", "Actual fuel economy · km/litre")).forEach { (id, label) ->
                BudgetInput(draft, persisted, saved, id, label)
            }
        }
        CardBox {
            Text(localized(language, "Outros valores do mês", "Other monthly amounts"), fontWeight = FontWeight.Bold)
            Text(localized(language, "Compromissos e manutenção são padrões editáveis. Esses campos não são baixas reais.", "Commitments and maintenance are editable defaults. These fields are not real withdrawals."), fontSize = 12.sp)
            // The fixed cost fields hold none of the five work-plan ids of the first card, so no
            // field appears twice.
            CostBudgetDraft.costFields.forEach { field ->
                val id = field.id
                val text = draft.value(id)
                // Keyed on draft so the lambda captures the latest draft; a lambda holding an
                // older draft would copy it and drop edits made to other fields since.
                val onChange = remember(draft, id) { { next: String -> persisted.value = draft.copy(fields = draft.fields + (id to next)).encode(); saved.value = false } }
                OutlinedTextField(text, onChange, Modifier.fillMaxWidth(), label = { Text(localized(language, field.pt, field.en), fontSize = 11.sp) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = false, maxLines = 2)
            }
        }
        CardBox {
            // A null string makes the draft decode from null, the same state as when nothing was
            // stored under the preference key.
            OutlinedButton({ persisted.value = null; saved.value = false }, Modifier.fillMaxWidth()) {
                Text(localized(language, "Começar outro plano vazio", "Start another blank plan"))
            }
        }
        CardBox {
            // The totals card shows the monthly, hourly and per-km figures (or the rules when the
            // form is invalid) and its button applies them; the confirmation shows only when
            // onApply returns true.
            CostBudgetEditorCardContent(totals, onApply, draft, language, locale, money, saved)(this)
            Text(localized(language, "Médias e padrões editáveis não são verdade financeira sem lançamentos reais.", "Averages and editable defaults are not financial truth without real entries."), fontSize = 12.sp)
        }
    }
}

/**
 * Only the exact value "en" selects English; any other value, including "EN" or "en-US", falls
 * back to Portuguese.
 */
private fun localized(language: String, pt: String, en: String) = if (language == "en") en else pt

/**
 * A single-line decimal input for one work-plan field, using the same copy, encode and clear-saved
 * update as the fixed cost fields.
 */
@Composable
private fun BudgetInput(draft: CostBudgetDraft, persisted: MutableState<String?>, saved: MutableState<Boolean>, id: String, label: String) {
    val value = draft.value(id)
    val onChange = remember(draft, id) { { next: String -> persisted.value = draft.copy(fields = draft.fields + (id to next)).encode(); saved.value = false } }
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label, fontSize = 12.sp) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
}
