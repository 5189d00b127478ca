/*
 * Renders, inside a Column, the card for the most recently read ride offer. It shows a provider
 * and time line, then four rows of paired KPI tiles: fare and distance, time and per-km rate,
 * per-hour and per-minute rates, and cost and profit. Most inputs are read-only. The two
 * MutableState holders are used differently: languageChoice picks Portuguese or English for every
 * label, and page is written to send the user to the profile screen when no cost basis exists. If
 * either the result or its snapshot is null, only a waiting message is shown.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * automaticCostAvailable decides whether cost and profit are shown, whatever numbers the result
 * carries for them.
 */
class RydavoAppOfferContent(
    private val automaticResult: TripResult?,
    private val automaticSnapshot: OfferCalculationSnapshot?,
    private val automaticCostAvailable: Boolean,
    private val languageChoice: MutableState<String>,
    private val displayLocale: Locale,
    private val currencyFormatter: NumberFormat,
    private val page: MutableState<String>
) {
    /**
     * Declared as an invoke extension on ColumnScope so it runs inside a Column's scope, where
     * Modifier.weight is available to the tiles.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // ── Cálculos automáticos ───────────────────────────────────────────
        Text(
            text = localized(languageChoice, "Cálculos da última oferta lida", "Last read offer calculations"),
            fontWeight = FontWeight.Bold
        )
        // Both values must be present. A result without its snapshot, or a snapshot without its
        // result, falls through to the waiting message.
        if (automaticResult != null && automaticSnapshot != null) {
            // readAt is treated as epoch milliseconds and shown in the device's default time zone
            // as day/month followed by hours, minutes and seconds.
            Text(
                text = "${automaticSnapshot.provider} · ${Instant.ofEpochMilli(
                    automaticSnapshot.readAt
                ).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM HH:mm:ss"))}",
                color = Muted,
                fontSize = 12.sp
            )
            Text(
                text = localized(languageChoice, "Consulta da última leitura · não é ganho registrado.", "Last reading for reference · not recorded earnings."),
                color = Muted,
                fontSize = 11.sp
            )
            // Each row splits the width evenly between its two tiles through weight(1f), with an 8
            // dp gap between them.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                KPI(
                    localized(languageChoice, "Oferta", "Offer"),
                    reais(currencyFormatter, automaticResult.fare),
                    Modifier.weight(1f)
                )
                // One decimal place, formatted for displayLocale: 12.34 shows as "12.3 km" in an
                // English locale or "12,3 km" in a Portuguese one.
                KPI(
                    localized(languageChoice, "Distância total", "Total distance"),
                    "%.1f km".format(displayLocale, automaticResult.totalKm),
                    Modifier.weight(1f)
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The "%.0f" pattern rounds to whole minutes, so 17.6 shows as "18 min".
                KPI(
                    localized(languageChoice, "Tempo total", "Total time"),
                    "%.0f min".format(displayLocale, automaticResult.totalMin),
                    Modifier.weight(1f)
                )
                KPI(
                    localized(languageChoice, "R\$/km", "BRL/km"),
                    reais(currencyFormatter, automaticResult.perKm),
                    Modifier.weight(1f)
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                KPI(
                    localized(languageChoice, "R\$/hora", "BRL/hour"),
                    reais(currencyFormatter, automaticResult.perHour),
                    Modifier.weight(1f)
                )
                KPI(
                    localized(languageChoice, "R\$/min", "BRL/min"),
                    reais(currencyFormatter, automaticResult.perMin),
                    Modifier.weight(1f)
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // When automaticCostAvailable is false, this tile and the profit tile both show a
                // dash instead of formatting estimatedCost or estimatedBalance.
                KPI(
                    localized(languageChoice, "Custo", "Cost"),
                    if (automaticCostAvailable) reais(currencyFormatter, automaticResult.estimatedCost) else "—",
                    Modifier.weight(1f)
                )
                KPI(
                    localized(languageChoice, "Lucro", "Profit"),
                    if (automaticCostAvailable) reais(currencyFormatter, automaticResult.estimatedBalance) else "—",
                    Modifier.weight(1f)
                )
            }
            // The hint and the Profile button appear only when cost and profit are hidden.
            if (!automaticCostAvailable) {
                Text(
                    text = localized(languageChoice, "Salve sua composição ou informe seu custo por km no Perfil.", "Save your budget or enter your cost per km in Profile."),
                    color = Muted,
                    fontSize = 12.sp
                )
                // Writing "perfil" into the shared page state is the only navigation this card
                // performs. The button's content is drawn by RydavoAppButtonContent, which
                // receives the same languageChoice.
                OutlinedButton(
                    onClick = { page.value = "perfil" },
                    content = { with(RydavoAppButtonContent(languageChoice)) { invoke() } }
                )
            }
        } else {
            Text(
                text = localized(languageChoice, "Aguardando uma oferta completa da Uber ou da 99.", "Waiting for a complete offer from Uber or 99."),
                color = Muted,
                fontSize = 12.sp
            )
        }
    }

}
