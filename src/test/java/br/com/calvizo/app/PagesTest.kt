package br.com.calvizo.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("rydavo", Context.MODE_PRIVATE)
    private val money = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).apply { currency = Currency.getInstance("BRL") }

    private fun open(page: String) {
        rule.runOnUiThread { rule.activity.page.value = page }
        rule.waitForIdle()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun modelsSettingsPersistAndJingleAndDurationWork() {
        open("modelos")
        click("Modelo e tempo de exibição")
        // The three model radios share the column with their labels; o1 is the first.
        val o1 = { rule.onAllNodes(isSelectable() and hasAnySibling(hasText("O1 · compacto vertical")))[0] }
        o1().performScrollTo().performClick()
        rule.onNodeWithText("Tempo do cartão na tela · segundos").performTextReplacement("8")
        click("Salvar tempo do cartão")
        rule.onNodeWithText("Tempo do cartão na tela · segundos").performTextReplacement("0")
        click("Salvar tempo do cartão")
        rule.onNodeWithText("Informe um número inteiro de segundos maior que zero.").assertExists()
        assertEquals(8L, prefs.getLong("overlay_display_seconds", 0L))
        click("Sons do semáforo")
        click("Testar som verde")
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        rule.activityRule.scenario.recreate()
        open("modelos")
        assertEquals("o1", prefs.getString("overlay_mode", null))
        if (rule.onAllNodesWithText("O1 · compacto vertical").fetchSemanticsNodes().isEmpty()) click("Modelo e tempo de exibição")
        o1().assertIsSelected()
    }

    @Test
    fun profileCostGuideShowsFourWorkedExamplesAndOpensSources() {
        open("perfil")
        click("Sobre cálculos")
        DriverCostGuide.examples.forEachIndexed { i, ex ->
            rule.onNodeWithText("Exemplo ${i + 1} · custo ${money.format(ex.costPerKm)}/km").assertExists()
        }
        // Example 1: 0.50 fuel + 0.12 + 0.04 + 600/3000 = 0.86/km; R$ 24 over 12 km and 25 min.
        click("Exemplo 1 · custo ${money.format(0.86)}/km")
        rule.onNodeWithText("Custo total: ${money.format(0.86)}/km").assertExists()
        rule.onNodeWithText("R$/km: ${money.format(2.0)} · R$/hora: ${money.format(57.6)}").assertExists()
        rule.onNodeWithText("Lucro: ${money.format(13.68)}").assertExists()
        click("Fontes e orientações")
        click("ANP · preços de combustíveis")
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("www.gov.br", opened.data?.host)
    }

    @Test
    fun dailyReportShowsTheDaysTotals() {
        val now = System.currentTimeMillis()
        rule.runOnUiThread {
            rule.activity.history.add(TripResult(30.0, 12.0, 30.0, 2.5, 60.0, 1.0, 8.0, 22.0, "BOA", completedAt = now, acceptedAt = now))
        }
        open("diario")
        rule.onNodeWithText("Km rodados informados: 12,0 km").assertExists()
        rule.onNodeWithText("Tempo total informado: 30 min").assertExists()
        rule.onNodeWithText("Resultado parcial estimado: ${money.format(22.0)}").assertExists()
        rule.onNodeWithText("TOTAL DO DIA · BRUTO: ${money.format(30.0)}").assertExists()
    }
}
