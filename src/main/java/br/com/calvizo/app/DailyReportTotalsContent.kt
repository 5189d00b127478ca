/*
 * Renders a report's daily totals as a column body: a muted label above the large green gross
 * amount, a row of accepted, completed and pending counts, then the reported distance and time,
 * and a row of per-km and per-hour rates. Labels come from RYDAVOAppLocalized, and money from
 * RYDAVOAppReais with the shared formatter.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale

class DailyReportTotalsContent(
    private val report: DailyReportSummary,
    private val languageChoice: MutableState<String>,
    private val currencyFormatter: NumberFormat,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) = with(scope) {
                    Text(RYDAVOAppLocalized(languageChoice, "TOTAL DO DIA · BRUTO", "DAILY TOTAL · GROSS"), color = Muted, fontSize = 12.sp)
                    Text(RYDAVOAppReais(currencyFormatter, report.gross), color = Green, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                    // Each KPI gets Modifier.weight(1f) from the Row scope, so the three counts
                    // split the width into equal thirds.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        KPI(RYDAVOAppLocalized(languageChoice, "Aceitas", "Accepted"), report.accepted.toString(), Modifier.weight(1f))
                        KPI(RYDAVOAppLocalized(languageChoice, "Concluídas", "Completed"), report.completed.toString(), Modifier.weight(1f))
                        KPI(RYDAVOAppLocalized(languageChoice, "Pendentes", "Pending"), report.pending.toString(), Modifier.weight(1f))
                    }
                    // Both language variants are built before the choice is made. The pt-BR one
                    // uses a decimal comma, so 12.34 km reads 12,3 there and 12.3 in English.
                    Text(RYDAVOAppLocalized(languageChoice, "Km rodados informados: ${String.format(Locale.forLanguageTag("pt-BR"), "%.1f", report.km)} km", "Reported distance: ${String.format(Locale.US, "%.1f", report.km)} km"), fontWeight = FontWeight.Bold)
                    // Minutes are rounded to whole numbers, so 45.6 shows as 46.
                    Text(RYDAVOAppLocalized(languageChoice, "Tempo total informado: ${String.format(Locale.forLanguageTag("pt-BR"), "%.0f", report.minutes)} min", "Reported total time: ${String.format(Locale.US, "%.0f", report.minutes)} min"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The guard checks km rather than perKm itself. A zero, negative or NaN
                        // distance shows a dash instead of whatever rate the report holds.
                        KPI(RYDAVOAppLocalized(languageChoice, "R$/km", "BRL/km"), if (report.km > 0.0) RYDAVOAppReais(currencyFormatter, report.perKm) else "—", Modifier.weight(1f))
                        // The same rule applies to the hourly rate, keyed on minutes.
                        KPI(RYDAVOAppLocalized(languageChoice, "R$/hora", "BRL/hour"), if (report.minutes > 0.0) RYDAVOAppReais(currencyFormatter, report.perHour) else "—", Modifier.weight(1f))
                    }
    }
}
