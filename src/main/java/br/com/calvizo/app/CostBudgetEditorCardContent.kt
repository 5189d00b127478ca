/*
 * Renders the cost budget card's body into a column supplied by the caller. When totals is null it
 * shows a hint listing the inputs required. Otherwise it shows monthly fuel, other expenses, the
 * monthly total, cost per hour, cost per km and the hours-per-month base. The button passes the
 * totals and the draft's encoded string to onApply and stores the Boolean result in the
 * caller-owned saved state, which controls the confirmation line. Each label is chosen from a
 * Portuguese and an English text by language.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale

// Content of the cost budget card: the computed totals and the button that saves
// the budget and applies its cost/km.
internal class CostBudgetEditorCardContent(
    private val totals: CostBudgetTotals?,
    private val onApply: (CostBudgetTotals, String) -> Boolean,
    private val draft: CostBudgetDraft,
    private val language: String,
    private val locale: Locale,
    private val formatter: NumberFormat,
    private val saved: MutableState<Boolean>,
) {
    /**
     * Lets the caller use an instance like a composable call, passing the column scope so the
     * texts and the button are placed in that column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        scope.Content()
    }

    @Composable
    private fun ColumnScope.Content() {
        Text(
            costBudgetEditorT(language, "Somatória automática", "Automatic totals"),
            fontWeight = FontWeight.Bold,
        )
        // A null totals shows only the requirements text, with no partial figures.
        if (totals == null) {
            Text(
                costBudgetEditorT(
                    language,
                    "Preencha km/mês, dias/mês e horas/dia positivos. Se houver combustível, informe km/litro. Use despesas não negativas e nomeie os outros lançamentos.",
                    "Enter positive km/month, work days/month and hours/day. If fuel is entered, provide km/litre. Use non-negative expenses and name other entries.",
                ),
                fontSize = 12.sp,
            )
        } else {
            Text(
                costBudgetEditorT(
                    language,
                    "Combustível/mês: ${costBudgetEditorMoney(formatter, totals.monthlyFuel)}",
                    "Fuel/month: ${costBudgetEditorMoney(formatter, totals.monthlyFuel)}",
                ),
            )
            Text(
                costBudgetEditorT(
                    language,
                    "Demais despesas/mês: ${costBudgetEditorMoney(formatter, totals.monthlyExpenses)}",
                    "Other expenses/month: ${costBudgetEditorMoney(formatter, totals.monthlyExpenses)}",
                ),
            )
            Text(
                costBudgetEditorT(
                    language,
                    "Total mensal: ${costBudgetEditorMoney(formatter, totals.totalPerMonth)}",
                    "Monthly total: ${costBudgetEditorMoney(formatter, totals.totalPerMonth)}",
                ),
                fontWeight = FontWeight.Bold,
            )
            Text(
                costBudgetEditorT(
                    language,
                    "Custo/hora do veículo: ${costBudgetEditorMoney(formatter, totals.costPerHour)}",
                    "Vehicle cost/hour: ${costBudgetEditorMoney(formatter, totals.costPerHour)}",
                ),
                fontWeight = FontWeight.Bold,
            )
            Text(
                costBudgetEditorT(
                    language,
                    "Custo por km rodado: ${costBudgetEditorMoney(formatter, totals.costPerKm)}",
                    "Cost per km driven: ${costBudgetEditorMoney(formatter, totals.costPerKm)}",
                ),
                fontWeight = FontWeight.Bold,
            )
            // The hours figure uses the given locale with one decimal, so 176 hours prints as
            // "176,0" under a Brazilian Portuguese locale and "176.0" under Locale.US.
            Text(
                costBudgetEditorT(
                    language,
                    "Base: ${String.format(locale, "%.1f", totals.hoursPerMonth)} horas/mês. Inclui as despesas de trabalho lançadas. Custo/hora não é o piso BRUTO por hora e não deve ser somado ao custo/km.",
                    "Based on ${String.format(locale, "%.1f", totals.hoursPerMonth)} hours/month. Includes entered work expenses. Cost/hour is not the minimum GROSS fare/hour and must not be added to cost/km.",
                ),
                fontSize = 12.sp,
            )
        }
        // The keys make the click handler be rebuilt whenever the totals, the callback or the
        // draft change, so a click never applies values captured from an earlier composition.
        val onClick = remember(totals, onApply, draft) {
            {
                // This check keeps a click a no-op without totals, alongside the disabled state
                // below, and narrows totals to non-null for the call.
                if (totals != null) {
                    // The result replaces the flag, so a later call that returns false hides the
                    // confirmation that an earlier success showed.
                    saved.value = onApply(totals, draft.encode())
                }
            }
        }
        Button(onClick = onClick, enabled = totals != null, modifier = Modifier.fillMaxWidth()) {
            Text(costBudgetEditorT(language, "Salvar composição e aplicar ao custo/km", "Save composition and apply to cost/km"), fontWeight = FontWeight.Bold)
        }
        // Reading saved.value inside composition means a change to the flag redraws the card,
        // showing or hiding this message.
        if (saved.value) {
            Text(
                costBudgetEditorT(
                    language,
                    "Composição salva e custo/km aplicado. A cor usa os pisos confirmados separadamente.",
                    "Budget saved and cost/km applied. Grading uses separately confirmed fare minimums.",
                ),
                fontSize = 12.sp,
            )
        }
    }
}
