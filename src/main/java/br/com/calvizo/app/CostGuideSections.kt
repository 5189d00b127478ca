/*
 * Renders the bilingual sections of the driver cost guide as composables that each build their own
 * text through guideText. Amounts reach the screen through a formatter chosen for the language.
 * completeBudgetSection prices a fixed fictional budget by mapping CostBudgetDraft.costFields onto
 * BudgetExpense entries and running CostBudgetEngine.calculate on them. exampleDetail only formats
 * values the caller has already worked out in a CostExample and a TripResult. sourcesSection keeps
 * no state of its own: the link-error flag and its setter belong to the caller, so the message
 * survives recomposition as long as the caller keeps it.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale

// The sections of CostGuide. Like CostGuide, any language other than "en" shows Portuguese and
// amounts are always Brazilian reais in the language's format.

private fun guideText(language: String, pt: String, en: String) = if (language == "en") en else pt

/** Tyres, maintenance, meals and smaller work costs, each turned into a per-km share. */
@Composable
internal fun tyresSection(language: String) {
    // Each section declares its own t so that its call sites stay short. Every t still routes
    // through guideText, so any language other than "en" gets the pt string.
    fun t(pt: String, en: String) = guideText(language, pt, en)
    CardBox {
        // The per-km figures in these lines are fixed text, not computed. Changing one number in
        // an example means changing both language variants by hand.
        Text(t("• Pneus: divida o preço do jogo pela quilometragem que ele dura. Exemplo fictício: R$ 1.600 ÷ 40.000 km = R$ 0,04/km.", "• Tyres: divide the price of a set by the distance it lasts. Fictional example: BRL 1,600 ÷ 40,000 km = BRL 0.04/km."), fontSize = 13.sp)
        Text(t("• Manutenção: some revisões, óleo, filtros, freios e suspensão de um ano e divida pelos km do ano. R$ 4.320/ano ÷ 36.000 km = R$ 0,12/km.", "• Maintenance: add a year of services, oil, filters, brakes and suspension and divide by the year's km. BRL 4,320/year ÷ 36,000 km = BRL 0.12/km."), fontSize = 13.sp)
        Text(t("• Refeições de trabalho: valor por dia × dias trabalhados. R$ 25 × 20 dias = R$ 500/mês ÷ 3.000 km = R$ 0,1667/km.", "• Work meals: amount per day × work days. BRL 25 × 20 days = BRL 500/month ÷ 3,000 km = BRL 0.1667/km."), fontSize = 13.sp)
        Text(t("• Outros: internet, lavagem, aluguel do veículo e taxas entram pelo valor mensal, na mesma base de km e horas.", "• Others: internet, washing, vehicle rental and fees go in as monthly amounts, on the same km and hour plan."), fontSize = 13.sp)
    }
}

/** A complete fictional budget, totalled by the same engine that prices the operator's own plan. */
@Composable
internal fun completeBudgetSection(language: String) {
    // This uses the same local t pattern as the other sections.
    fun t(pt: String, en: String) = guideText(language, pt, en)
    // The formatter depends only on language, so a different language changes the number format,
    // not the currency.
    val money = currencyFormatterFor(language)
    // 3,000 km over 20 days of 10 hours: the base used throughout the guide.
    val amounts = mapOf(
        "ipva" to 1200.0, "insurance" to 1800.0, "licensing" to 180.0, "tyres" to 1440.0, "maintenance" to 4320.0,
        "depreciation" to 3600.0, "meals" to 25.0, "internet" to 60.0, "washing" to 80.0, "rental" to 0.0,
    )
    // This produces one BudgetExpense per declared cost field, in the fields' order, using each
    // field's own period. An id missing from amounts is priced as 0.0, so a newly added field
    // shows up at zero instead of breaking the list.
    val expenses = CostBudgetDraft.costFields.map { BudgetExpense(it.id, amounts[it.id] ?: 0.0, it.period) }
    // These numbers are passed separately from the plan text on the next line, so the two must be
    // kept in step by hand.
    val totals = CostBudgetEngine.calculate(CostBudgetInput(3000.0, 20.0, 10.0, 6.0, 12.0, expenses))
    CardBox {
        // This text repeats the numbers given to CostBudgetEngine.calculate above. It is not
        // derived from them.
        Text(t("Base: 3.000 km/mês, 20 dias × 10 horas = 200 horas/mês; combustível R$ 6,00/litro a 12 km/litro.", "Plan: 3,000 km/month, 20 days × 10 hours = 200 hours/month; fuel BRL 6.00/litre at 12 km/litre."), fontSize = 13.sp)
        // The lines are listed in costFields order with the same 0.0 fallback as the expense list.
        // For example, "rental" is shown at zero.
        CostBudgetDraft.costFields.forEach { field ->
            Text("${guideText(language, field.pt, field.en)}: ${money.format(amounts[field.id] ?: 0.0)}", fontSize = 12.sp)
        }
        // When the engine returns null, only the plan line, the field amounts and the closing
        // warning are shown.
        if (totals != null) {
            Text(t("Combustível/mês: ", "Fuel/month: ") + money.format(totals.monthlyFuel), fontSize = 13.sp)
            Text(t("Demais despesas/mês: ", "Other expenses/month: ") + money.format(totals.monthlyExpenses), fontSize = 13.sp)
            // The three totals below are bold, setting them apart from the two partial amounts
            // above.
            Text(t("Total mensal: ", "Monthly total: ") + money.format(totals.totalPerMonth), fontWeight = FontWeight.Bold)
            Text(t("Custo/hora: ", "Cost/hour: ") + money.format(totals.costPerHour), fontWeight = FontWeight.Bold)
            Text(t("Custo por km: ", "Cost per km: ") + money.format(totals.costPerKm), fontWeight = FontWeight.Bold)
        }
        // The warning sits outside the null check, so it is shown whether or not the totals were
        // computed.
        Text(t("Use o custo por km OU o custo por hora, nunca os dois somados.", "Use the cost per km OR the cost per hour, never both added together."), color = Muted, fontSize = 12.sp)
    }
}

/** How the cost per km is built and how it prices an offer. */
@Composable
internal fun costGuideCard(language: String) {
    // This uses the same local t pattern as the other sections.
    fun t(pt: String, en: String) = guideText(language, pt, en)
    // costGuideCard draws no CardBox of its own, so the caller decides its frame.
    Text(t("Como o custo por km entra na oferta", "How the cost per km prices an offer"), fontWeight = FontWeight.Bold)
    // The formula is display text only; nothing in this section computes it.
    Text(t("Custo/km = combustível/km + manutenção/km + pneus/km + fixos do mês ÷ km do mês.", "Cost/km = fuel/km + maintenance/km + tyres/km + monthly fixed costs ÷ monthly km."), fontSize = 13.sp)
    // As a worked example of the stated rule, 2 km of pickup plus 8 km of ride at 0.68/km costs 10
    // × 0.68 = 6.80, and a 15.00 fare leaves 8.20 profit.
    Text(t("Custo da oferta = (km até o embarque + km da corrida) × custo/km. Lucro = valor da oferta − custo.", "Offer cost = (pickup km + ride km) × cost/km. Profit = offer fare − cost."), fontSize = 13.sp)
    // Because pickup is part of the totals, the per-km and per-hour rates come out lower than the
    // ride alone would give.
    Text(t("R$/km e R$/hora usam o valor bruto sobre a distância e o tempo totais, com o embarque incluído.", "BRL/km and BRL/hour use the gross fare over the total distance and time, pickup included."), color = Muted, fontSize = 12.sp)
}

/** The grading rule of the traffic light, with the way to the operator's own minimums. */
@Composable
internal fun criteriaCard(onCriteria: () -> Unit, language: String) {
    // This uses the same local t pattern as the other sections.
    fun t(pt: String, en: String) = guideText(language, pt, en)
    Text(t("Critérios do semáforo", "Traffic-light criteria"), fontWeight = FontWeight.Bold)
    // As an example of the stated rule, 1.50/km against a 1.80 minimum is about 83%, and 60/hour
    // against 50 is 120%. The lower ratio, 83%, counts.
    Text(t("A oferta é comparada com seus mínimos de R$/km e R$/hora; vale a menor das duas proporções.", "The offer is compared with your BRL/km and BRL/hour minimums; the lower of the two ratios counts."), fontSize = 13.sp)
    // With those numbers, 83% falls in the 80–100% band, so the text's rule gives yellow.
    Text(t("Verde: 100% ou mais · Amarelo: de 80% a 100% · Vermelho: abaixo de 80%. Um mínimo zerado conta como atendido.", "Green: 100% or more · Yellow: 80% to 100% · Red: below 80%. A minimum left at zero counts as met."), fontSize = 13.sp)
    // The button only calls onCriteria. Where it navigates is up to the caller.
    OutlinedButton(onClick = onCriteria, modifier = Modifier.fillMaxWidth()) {
        Text(t("Ajustar meus critérios", "Adjust my criteria"))
    }
}

/** One DriverCostGuide example worked out: its cost per km and the offer it prices. */
@Composable
internal fun exampleDetail(example: CostExample, result: TripResult, currency: NumberFormat, locale: Locale, language: String) {
    // This uses the same local t pattern as the other sections.
    fun t(pt: String, en: String) = guideText(language, pt, en)
    // Numbers show one decimal and use the caller's locale for the separator, so the same 12.5
    // reads "12,5" or "12.5".
    fun number(n: Double) = String.format(locale, "%.1f", n)
    // offer is an alias for the example's offer, used by the offer line below.
    val offer = example.offer
    // Everything below reads precomputed fields; nothing here does the arithmetic it prints.
    CardBox {
        // fuelPerKm is read from the example, not divided here, so the printed equation matches
        // only if CostExample keeps its fields consistent.
        Text(t("Combustível: ", "Fuel: ") + "${currency.format(example.fuelPrice)} ÷ ${number(example.kmPerLitre)} km/l = ${currency.format(example.fuelPerKm)}/km", fontSize = 13.sp)
        Text(t("Manutenção: ", "Maintenance: ") + "${currency.format(example.maintenancePerKm)}/km · " + t("Pneus: ", "Tyres: ") + "${currency.format(example.tyresPerKm)}/km", fontSize = 13.sp)
        // The fixed share is printed the same way: monthlyFixed and monthlyKm as shown, with
        // fixedPerKm taken as given.
        Text(t("Fixos: ", "Fixed: ") + "${currency.format(example.monthlyFixed)} ÷ ${number(example.monthlyKm)} km = ${currency.format(example.fixedPerKm)}/km", fontSize = 13.sp)
        // costPerKm is also used in the cost line further down.
        Text(t("Custo total: ", "Total cost: ") + "${currency.format(example.costPerKm)}/km", fontWeight = FontWeight.Bold)
        Text(
            t("Oferta: ", "Offer: ") + currency.format(offer.fare) +
                t(" · embarque ", " · pickup ") + "${number(offer.pickupKm)} km/${number(offer.pickupMin)} min" +
                t(" · corrida ", " · ride ") + "${number(offer.rideKm)} km/${number(offer.rideMin)} min",
            fontSize = 13.sp,
        )
        // These rates come from the TripResult, which the caller computed for this offer.
        Text("${t("R$/km", "BRL/km")}: ${currency.format(result.perKm)} · ${t("R$/hora", "BRL/hour")}: ${currency.format(result.perHour)}", fontSize = 13.sp)
        // The km and the cost come from result, but the per-km rate comes from example. The
        // printed product therefore joins two objects.
        Text(t("Custo: ", "Cost: ") + "${number(result.totalKm)} km × ${currency.format(example.costPerKm)} = ${currency.format(result.estimatedCost)}", fontSize = 13.sp)
        // A balance of exactly zero counts as non-negative and is shown in green.
        Text(t("Lucro: ", "Profit: ") + currency.format(result.estimatedBalance), fontWeight = FontWeight.Bold, color = if (result.estimatedBalance >= 0.0) Green else MaterialTheme.colorScheme.error)
        // The examples are priced with no minimums, so their grade does not depend on the
        // operator's criteria.
        Text(t("Classificação sem mínimos: ", "Grade without minimums: ") + DisplayPreferences.gradeLabel(result.grade, language), color = Muted, fontSize = 12.sp)
    }
}

/** Public sources for the figures a driver enters, opened in the browser. */
@Composable
internal fun sourcesSection(language: String, uriHandler: UriHandler, error: Boolean, setError: (Boolean) -> Unit) {
    // This uses the same local t pattern as the other sections.
    fun t(pt: String, en: String) = guideText(language, pt, en)
    // The link list and the note below share one card.
    CardBox {
        // The label and address pairs are rebuilt on each composition. Only the labels depend on
        // language.
        listOf(
            t("ANP · preços de combustíveis", "ANP · fuel prices") to "https://www.gov.br/anp/pt-br/assuntos/precos-e-defesa-da-concorrencia/precos",
            t("Inmetro · consumo dos veículos (PBE Veicular)", "Inmetro · vehicle fuel economy (PBE Veicular)") to "https://www.gov.br/inmetro/pt-br/assuntos/avaliacao-da-conformidade/programa-brasileiro-de-etiquetagem",
            t("Tabela FIPE · valor do veículo e depreciação", "FIPE table · vehicle value and depreciation") to "https://veiculos.fipe.org.br/",
            t("MEI · motorista de aplicativo", "MEI · app driver registration") to "https://www.gov.br/empresas-e-negocios/pt-br/empreendedor",
        ).forEach { (label, url) ->
            // A failure to open (no browser, malformed address) shows the message below instead
            // of crashing; a later success clears it.
            TextButton(onClick = { setError(runCatching { uriHandler.openUri(url) }.isFailure) }) { Text(label) }
        }
        // This note has no link and is always shown.
        Text(t("IPVA e licenciamento: consulte a Secretaria da Fazenda e o Detran do seu estado.", "IPVA and licensing: check your state's tax authority and Detran."), fontSize = 12.sp)
        // error comes from the caller, and each tap's result replaces it through setError.
        if (error) {
            // The message appears under all the links, whichever one failed.
            Text(t("Não foi possível abrir o link. Verifique se há um navegador instalado.", "Could not open the link. Check that a browser is installed."), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}
