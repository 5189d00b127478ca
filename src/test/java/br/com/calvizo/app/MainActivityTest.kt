package br.com.calvizo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("rydavo", Context.MODE_PRIVATE)
    private val money = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).apply { currency = Currency.getInstance("BRL") }

    private fun open(page: String) {
        rule.runOnUiThread { rule.activity.page.value = page }
        rule.waitForIdle()
    }

    /** Saves a real manual offer (R$ 30 over 10 km and 20 min) and restarts the activity to read it. */
    private fun relaunchWithOffer() {
        prefs.edit().putFloat("fare", 30f).putFloat("pickupKm", 2f).putFloat("rideKm", 8f).putFloat("pickupMin", 5f)
            .putFloat("rideMin", 15f).putString("offer_source", "manual").putBoolean("car_voice_enabled", true).commit()
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    private fun recordRide(fare: String) {
        open("historico")
        rule.onNodeWithText("Registrar corrida concluída").performScrollTo().performClick()
        if (fare.isNotEmpty()) {
            rule.onNodeWithText("Valor recebido (R$)").performTextInput(fare)
            rule.onNodeWithText("Km totais").performTextInput("10")
            rule.onNodeWithText("Minutos totais").performTextInput("20")
        }
        rule.onNodeWithText("Registrar").performClick()
        rule.waitForIdle()
    }

    @Test
    fun startsOnHomeWithTodaysKpis() {
        assertEquals("inicio", rule.activity.page.value)
        rule.onNodeWithText("Olá, motorista!").assertExists()
        listOf("Ganhos", "R$/km", "R$/hora", "Concluídas").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun everyPageOpensFromTheBarOrItsButtons() {
        mapOf(
            "diario" to "Relatório diário de corridas", "overlay" to "Semáforo sobreposto", "copiloto" to "Copiloto por voz",
            "historico" to "Histórico financeiro", "modelos" to "Semáforos", "configuracoes" to "Configurações do app",
            "perfil" to "Meu perfil", "inicio" to "Olá, motorista!"
        ).forEach { (page, title) ->
            rule.onNodeWithContentDescription(page).performClick()
            rule.onAllNodesWithText(title).onFirst().assertExists()
            assertEquals(page, rule.activity.page.value)
        }
        rule.onNodeWithText("Analisar").performScrollTo().performClick()
        rule.onNodeWithText("Análise de corrida").assertExists()
        rule.onNodeWithContentDescription("perfil").performClick()
        rule.onNodeWithText("Permissões").performScrollTo().performClick()
        rule.onNodeWithText("Permissões essenciais").assertExists()
        rule.onNodeWithContentDescription("perfil").performClick()
        rule.onNodeWithText("Planos e Assinaturas").performScrollTo().performClick()
        assertEquals("planos", rule.activity.page.value)
    }

    @Test
    fun recordedRideShowsEverywhereAndSurvivesRecreation() {
        recordRide("25,00")
        val shown = money.format(25.0)
        rule.onNodeWithText("Corrida registrada no histórico.").assertExists()
        rule.onAllNodesWithText(shown).onFirst().assertExists()
        rule.activityRule.scenario.recreate()
        assertEquals(listOf(25.0), rule.activity.history.map { it.fare })
        open("inicio")
        rule.onNodeWithText(shown).assertExists()
        open("diario")
        rule.onAllNodesWithText(shown).onFirst().assertExists()
        rule.onNodeWithText("Nenhuma viagem concluída hoje.").assertDoesNotExist()
    }

    @Test
    fun completionWithoutFareIsRefused() {
        recordRide("")
        rule.onNodeWithText("Informe o valor recebido pela corrida.").assertExists()
        assertTrue(rule.activity.history.isEmpty())
        assertNull(prefs.getString("ride_history", null))
    }

    @Test
    fun anUnreadableLedgerIsNeverOverwritten() {
        prefs.edit().putString("ride_history", "not json").commit()
        rule.activityRule.scenario.recreate()
        open("historico")
        rule.onNodeWithText("Registrar corrida concluída").performScrollTo().performClick()
        rule.onNodeWithText("O histórico salvo não pôde ser lido; nada será alterado.").assertExists()
        assertEquals("not json", prefs.getString("ride_history", null))
    }

    @Test
    fun exportWritesTheCsvToTheChosenFile() {
        recordRide("25,00")
        rule.onNodeWithText("Exportar").performClick()
        rule.waitForIdle()
        val activity = rule.activity
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val file = File.createTempFile("history", ".csv")
        rule.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        rule.waitForIdle()
        assertEquals(TripHistoryCsv.export(activity.history.toList(), language = "pt-BR"), file.readText())
    }

    @Test
    fun settingsPersistUnderTheKeysTheServicesRead() {
        open("configuracoes")
        rule.onNode(isToggleable() and hasAnySibling(hasText("Voz no carro"))).performScrollTo().performClick()
        rule.onNode(isToggleable() and hasAnySibling(hasText("Modo escuro"))).performScrollTo().performClick()
        rule.onNodeWithText("English").performScrollTo().performClick()
        assertTrue(prefs.getBoolean("car_voice_enabled", false))
        assertEquals("dark", prefs.getString("ui_theme", null))
        assertEquals("en", AppLanguage.text(rule.activity, "pt", "en"))
        rule.activityRule.scenario.recreate()
        open("configuracoes")
        rule.onNodeWithText("App settings").assertExists()
    }

    @Test
    fun enableOverlayStartsTheServiceInManualModeForARealOffer() {
        relaunchWithOffer()
        ShadowSettings.setCanDrawOverlays(true)
        open("overlay")
        rule.onNodeWithText("Ativar overlay").performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(OfferOverlayService::class.java.name, started.component?.className)
        assertNull(started.action)
        assertTrue(prefs.getLong("offer_updated_at", 0L) > 0L)
    }

    @Test
    fun voiceTestSpeaksThroughTextToSpeech() {
        relaunchWithOffer()
        val engine = rule.activity.ttsEngine!!
        rule.runOnUiThread { shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS) }
        open("copiloto")
        rule.onNodeWithText("Testar aviso de voz").performClick()
        val expected = TripCalculator.evaluate(TripInput(30.0, 2.0, 8.0, 5.0, 15.0), DriverCriteria())!!
        assertEquals(CarVoiceRules.sentence(expected.grade, expected.perKm, "pt-BR"), shadowOf(engine).lastSpokenText)
    }
}
