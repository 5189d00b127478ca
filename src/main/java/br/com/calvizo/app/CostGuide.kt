/*
 * Renders a bilingual guide to working out driving costs inside one collapsible "About
 * calculations" section. Each visible string is chosen between Portuguese and English, and money
 * and decimals are formatted through locale helpers. Nested sections cover how to split costs over
 * time and distance, tyres and other costs, a full budget, the guide and criteria cards, fictional
 * examples and sources. The only state here is sourceError, which is kept across recompositions
 * and handed to the sources section with a setter.
 */
package br.com.calvizo.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable fun CostGuide(language: String, onCriteria: () -> Unit) {
    val locale = displayLocaleFor(language)
    val currency = currencyFormatterFor(language)
    // Any language other than exactly "en" gets the Portuguese text, so "EN" or "en-US" also show
    // Portuguese.
    fun t(pt: String, en: String) = if (language == "en") en else pt
    fun money(n: Double) = currency.format(n)
    // Always one decimal using the locale's separator; for example, 12.34 becomes "12,3" under a
    // comma-decimal locale.
    fun number(n: Double) = String.format(locale, "%.1f", n)
    val uriHandler = LocalUriHandler.current
    // Because of remember, the flag is kept across recompositions but goes back to false if
    // CostGuide leaves the composition.
    var sourceError by remember { mutableStateOf(false) }
    OptionalSection(t("Sobre cálculos", "About calculations")) {
        OptionalSection(t("Ano → mês → hora → km", "Year → month → hour → km")) { CardBox {
            // The base here works out as 20 days × 10 hours = 200 hours/month, and that 200 with
            // 3,000 km are the divisors the bullets below rely on.
            Text(t("• Use a mesma base: por exemplo, 3.000 km/mês, 20 dias/mês e 10 horas/dia = 200 horas/mês. Inclua o tempo de espera durante a jornada e os km de trabalho sem passageiro. Use médias que considerem os meses com menos trabalho.", "• Use one consistent plan: for example, 3,000 km/month, 20 days/month and 10 hours/day = 200 hours/month. Include waiting during your shift and empty work travel. Use averages that account for quieter months."), fontSize = 13.sp)
            // These per-hour and per-km figures assume the base in the first bullet (200 hours, 3,000 km).
            // Change both texts together.
            Text(t("• IPVA: consulte o valor anual real na Secretaria da Fazenda do seu estado. Exemplo fictício: R$ 1.200/ano ÷ 12 = R$ 100/mês; ÷ 200 horas = R$ 0,50/hora; ÷ 3.000 km = R$ 0,0333/km. Parcelar o imposto não muda esse rateio anual.", "• IPVA vehicle tax: get your actual yearly amount from your state tax authority. Fictional example: BRL 1,200/year ÷ 12 = BRL 100/month; ÷ 200 hours = BRL 0.50/hour; ÷ 3,000 km = BRL 0.0333/km. Instalments do not change this yearly allocation."), fontSize = 13.sp)
            // The arithmetic is 1,800 ÷ 12 = 150, then 150 ÷ 200 = 0.75 and 150 ÷ 3,000 = 0.05.
            Text(t("• Seguro: use o prêmio anual da apólice. R$ 1.800/ano ÷ 12 = R$ 150/mês = R$ 0,75/hora = R$ 0,05/km nessa mesma base. Faça o mesmo com o licenciamento efetivamente devido.", "• Insurance: use the annual policy premium. BRL 1,800/year ÷ 12 = BRL 150/month = BRL 0.75/hour = BRL 0.05/km on that same plan. Allocate the actual vehicle licensing expense in the same way."), fontSize = 13.sp)
            Text(t("• O valor por hora e o valor por km são maneiras diferentes de expressar o MESMO gasto. Nunca some os dois. Reúna os custos em um total mensal e só depois divida por horas ou km.", "• Hourly and per-km rates are different ways of expressing the SAME expense. Never add them together. Add expenses into one monthly total, then divide by hours or km."), fontSize = 13.sp)
        } }
        OptionalSection(t("Pneus, manutenção, refeições e outros", "Tyres, maintenance, meals and other costs")) { tyresSection(language) }
        OptionalSection(t("Somatória completa · exemplo", "Complete budget · example")) { completeBudgetSection(language) }
        CardBox { costGuideCard(language) }
        CardBox { criteriaCard(onCriteria, language) }
        Text(t("Quatro exemplos fictícios · não alteram seus critérios", "Four fictional examples · do not change your criteria"), fontWeight = FontWeight.Bold, fontSize = 13.sp)
        // Titles number from i + 1, so the first entry shows as Example 1; the count in the
        // heading above is fixed text, not derived from the size of examples.
        DriverCostGuide.examples.forEachIndexed { i, ex ->
            val r = ex.result()
            // The detail gets the same currency formatter and locale as the title, so its figures
            // match the per-km cost shown there.
            OptionalSection(t("Exemplo ${i + 1} · custo ${money(ex.costPerKm)}/km", "Example ${i + 1} · cost ${money(ex.costPerKm)}/km")) { exampleDetail(ex, r, currency, locale, language) }
        }
        // The trailing lambda is the setter, writing the new value back into sourceError.
        OptionalSection(t("Fontes e orientações", "Sources and guidance")) { sourcesSection(language, uriHandler, sourceError) { sourceError = it } }
    }
}
