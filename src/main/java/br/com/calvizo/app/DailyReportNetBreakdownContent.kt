/*
 * Builds the net breakdown lines of a daily report as a column body: gross, distance cost with a
 * minus sign, gross minus cost in green, then a bold total showing gross. Each line gets its
 * Portuguese or English text from RYDAVOAppLocalized, and each amount is formatted by
 * RYDAVOAppReais.
 */
package br.com.calvizo.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.font.FontWeight
import java.text.NumberFormat

/**
 * Implementing the composable function type lets an instance be called as a ColumnScope body.
 */
class DailyReportNetBreakdownContent(
    private val report: DailyReportSummary,
    private val currencyFormatter: NumberFormat,
    private val languageChoice: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) = with(scope) {
                    Text(RYDAVOAppLocalized(languageChoice, "Subtotal · ganhos brutos: ${RYDAVOAppReais(currencyFormatter, report.gross)}", "Subtotal · gross earnings: ${RYDAVOAppReais(currencyFormatter, report.gross)}"))
                    Text(RYDAVOAppLocalized(languageChoice, "Custos/km estimados: − ${RYDAVOAppReais(currencyFormatter, report.cost)}", "Estimated distance costs: − ${RYDAVOAppReais(currencyFormatter, report.cost)}"))
                    // The partial result is computed here, not read from the report: a gross of
                    // 250.0 and a cost of 40.0 give 210.0 before formatting.
                    Text(RYDAVOAppLocalized(languageChoice, "Resultado parcial estimado: ${RYDAVOAppReais(currencyFormatter, report.gross - report.cost)}", "Estimated partial result: ${RYDAVOAppReais(currencyFormatter, report.gross - report.cost)}"), color = Green)
                    Text(RYDAVOAppLocalized(languageChoice, "TOTAL DO DIA · BRUTO: ${RYDAVOAppReais(currencyFormatter, report.gross)}", "DAILY TOTAL · GROSS: ${RYDAVOAppReais(currencyFormatter, report.gross)}"), fontWeight = FontWeight.ExtraBold)
    }
}
