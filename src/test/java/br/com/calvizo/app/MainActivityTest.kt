/*
 * Drives MainActivity through Compose semantics under Robolectric: navigation, ride history and
 * its stored ledger, CSV export, settings, the overlay and capture services, voice, costs and
 * reports. The tests share the preferences file rydavo, where they seed keys, read them back and
 * recreate the activity to prove values survive. They switch pages by writing rule.activity.page,
 * match texts in Portuguese, which is what the app shows until English is chosen, and match money
 * through a pt-BR real formatter.
 */
package br.com.calvizo.app

import android.app.Activity
import android.app.AppOpsManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Both are looked up on each use, and the file name must match the one the activity and its
     * services read.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("rydavo", Context.MODE_PRIVATE)
    /**
     * Formats amounts as the app shows them in Brazilian reais, so assertions match the exact
     * currency text whatever the JVM's default locale is.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).apply { currency = Currency.getInstance("BRL") }

    /**
     * The page is written on the UI thread, and waitForIdle lets Compose recompose before the next
     * node lookup.
     */
    private fun open(page: String) {
        rule.runOnUiThread { rule.activity.page.value = page }
        rule.waitForIdle()
    }

    /** Saves a real manual offer (R$ 30 over 10 km and 20 min) and restarts the activity to read it. */
    private fun relaunchWithOffer() {
        // commit writes the values before recreate reads them; pickup plus ride gives the 10 km
        // and 20 min that the doc comment names, and car voice is turned on for the voice test.
        prefs.edit().putFloat("fare", 30f).putFloat("pickupKm", 2f).putFloat("rideKm", 8f).putFloat("pickupMin", 5f)
            .putFloat("rideMin", 15f).putString("offer_source", "manual").putBoolean("car_voice_enabled", true).commit()
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    private fun recordRide(fare: String) {
        open("historico")
        rule.onNodeWithText("Registrar corrida concluída").performScrollTo().performClick()
        // An empty fare leaves all three fields blank, so the Registrar click exercises the
        // missing-fare refusal.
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
        // The bar's items are the selectable nodes that carry the page's word.
        fun tab(word: String) = rule.onNode(hasText(word) and isSelectable())
        listOf(
            Triple("diario", "Diário", "Relatório diário de corridas"), Triple("overlay", "Overlay", "Semáforo sobreposto"),
            Triple("copiloto", "Voz", "Copiloto por voz"), Triple("historico", "Histórico", "Histórico financeiro"),
            Triple("modelos", "Semáforos", "Semáforos"), Triple("configuracoes", "Config.", "Configurações do app"),
            Triple("perfil", "Perfil", "Meu perfil"), Triple("inicio", "Início", "Olá, motorista!")
        ).forEach { (page, word, title) ->
            tab(word).performClick()
            // onFirst is used because a title can match more than one node; the Semáforos page,
            // for one, has the same word in the bar and in its title.
            rule.onAllNodesWithText(title).onFirst().assertExists()
            assertEquals(page, rule.activity.page.value)
            tab(word).assertIsSelected()
        }
        // The loop ends on the home page, so Analisar is looked for there.
        rule.onNodeWithText("Analisar").performScrollTo().performClick()
        rule.onNodeWithText("Análise de corrida").assertExists()
        tab("Perfil").performClick()
        rule.onNodeWithText("Permissões").performScrollTo().performClick()
        rule.onNodeWithText("Permissões essenciais").assertExists()
        tab("Perfil").performClick()
        rule.onNodeWithText("Planos e Assinaturas").performScrollTo().performClick()
        assertEquals("planos", rule.activity.page.value)
    }

    @Test
    fun recordedRideShowsEverywhereAndSurvivesRecreation() {
        // The fare is typed with a comma as the decimal mark and must be stored as 25.0.
        recordRide("25,00")
        val shown = money.format(25.0)
        rule.onNodeWithText("Corrida registrada no histórico.").assertExists()
        rule.onAllNodesWithText(shown).onFirst().assertExists()
        // After recreation the history must still hold exactly this one fare.
        rule.activityRule.scenario.recreate()
        assertEquals(listOf(25.0), rule.activity.history.map { it.fare })
        open("inicio")
        rule.onNodeWithText(shown).assertExists()
        open("diario")
        rule.onAllNodesWithText(shown).onFirst().assertExists()
        // The ride recorded just now must count as today's on the daily page, so the empty-day
        // text must not show.
        rule.onNodeWithText("Nenhuma viagem concluída hoje.").assertDoesNotExist()
    }

    @Test
    fun completionWithoutFareIsRefused() {
        recordRide("")
        rule.onNodeWithText("Informe o valor recebido pela corrida.").assertExists()
        assertTrue(rule.activity.history.isEmpty())
        // A refused record must also leave ride_history unwritten.
        assertNull(prefs.getString("ride_history", null))
    }

    @Test
    fun anUnreadableLedgerIsNeverOverwritten() {
        // A stored value that is not JSON makes the ledger unreadable; recording must then be
        // refused with a message, and the raw string must stay exactly as it was.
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
        // Export asks for a document with ACTION_CREATE_DOCUMENT, and the test answers with a
        // temporary file's Uri as if the user had picked it.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val file = File.createTempFile("history", ".csv")
        rule.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        rule.waitForIdle()
        // The file must hold exactly what TripHistoryCsv.export gives for the current history in
        // pt-BR.
        assertEquals(TripHistoryCsv.export(activity.history.toList(), language = "pt-BR"), file.readText())
    }

    @Test
    fun settingsPersistUnderTheKeysTheServicesRead() {
        open("configuracoes")
        // Switches are found as toggleable nodes next to their label, since the switch itself has
        // no text.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Voz no carro"))).performScrollTo().performClick()
        rule.onNode(isToggleable() and hasAnySibling(hasText("Modo escuro"))).performScrollTo().performClick()
        rule.onNodeWithText("English").performScrollTo().performClick()
        assertTrue(prefs.getBoolean("car_voice_enabled", false))
        assertEquals("dark", prefs.getString("ui_theme", null))
        // Once English is chosen, AppLanguage.text returns its second argument.
        assertEquals("en", AppLanguage.text(rule.activity, "pt", "en"))
        rule.activityRule.scenario.recreate()
        open("configuracoes")
        // After recreation both the page title and the bar label come up in English, so the
        // language was read back from storage.
        rule.onNodeWithText("App settings").assertExists()
        rule.onNode(hasText("Settings") and isSelectable()).assertIsSelected()
    }

    @Test
    fun enableOverlayStartsTheServiceInManualModeForARealOffer() {
        // The manual offer stored by the relaunch gives the overlay a real offer to grade.
        relaunchWithOffer()
        ShadowSettings.setCanDrawOverlays(true)
        // Transparency 40 is set before activation; the alpha check below expects every shape of
        // the card to be less than opaque.
        prefs.edit().putInt("overlay_transparency", 40).commit()
        open("overlay")
        rule.onNodeWithText("Ativar overlay").performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(OfferOverlayService::class.java.name, started.component?.className)
        // No action means the manual start, not ACTION_AUTO_SESSION.
        assertNull(started.action)
        // Activation must stamp offer_updated_at with a positive time.
        assertTrue(prefs.getLong("offer_updated_at", 0L) > 0L)
        // Android then runs the service, which adds the floating card with the offer's grade.
        val service = Robolectric.buildService(OfferOverlayService::class.java, started).create().startCommand(0, 1)
        val views = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        // Searches every view the service added to the window manager for the given text.
        fun shows(text: String) = views.any { v -> ArrayList<View>().also { v.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }
        assertTrue(shows("CORRIDA BOA"))
        // The chosen transparency reaches every shape of the card: frame, tiles, lamps and badge.
        fun shapes(v: View): List<GradientDrawable> = listOfNotNull(v.background as? GradientDrawable) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shapes(g.getChildAt(it)) } } ?: emptyList())
        // Each background is a GradientDrawable whose color is a ColorStateList; more than three
        // shapes must each have a default alpha under 255.
        val alphas = views.flatMap(::shapes).map { Color.alpha(it.color!!.defaultColor) }
        assertTrue(alphas.size > 3 && alphas.all { it < 255 })
        // The language chosen in the app's settings turns the card and the notification to English.
        open("configuracoes")
        rule.onNodeWithText("English").performScrollTo().performClick()
        // Idling the main looper lets the running service react to the language change before the
        // card is checked again.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows("GOOD OFFER"))
        // A second start command must leave the last foreground notification with an English
        // title.
        service.startCommand(0, 2)
        assertEquals("DRIVEMAX · overlay active", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        service.destroy()
    }

    @Test
    fun voiceTestSpeaksThroughTextToSpeech() {
        relaunchWithOffer()
        // ttsEngine must exist after the relaunch; onInit with SUCCESS is called by hand through
        // the shadow, as a real engine would after it starts.
        val engine = rule.activity.ttsEngine!!
        rule.runOnUiThread { shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS) }
        open("copiloto")
        rule.onNodeWithText("Testar aviso de voz").performClick()
        // These are the seeded numbers, R$ 30 over 2 + 8 km and 5 + 15 min with default criteria,
        // and the spoken text must be CarVoiceRules' sentence for that grade and R$/km in pt-BR.
        val expected = TripCalculator.evaluate(TripInput(30.0, 2.0, 8.0, 5.0, 15.0), DriverCriteria())!!
        assertEquals(CarVoiceRules.sentence(expected.grade, expected.perKm, "pt-BR"), shadowOf(engine).lastSpokenText)
    }

    @Test
    fun startReadingAsksForTheNoticeThenStartsBothServicesAndStopEndsThem() {
        // Display time, overlay permission, usage access and the enabled accessibility service are
        // all set first, so Iniciar leitura goes straight to the reading notice.
        prefs.edit().putLong(OfferDisplayDuration.PREF_SECONDS, 30L).commit()
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, OfferReadingAccessibilityService::class.java).flattenToString())
        rule.onNodeWithText("Iniciar leitura").performClick()
        rule.onNodeWithText("Aviso de leitura").assertExists()
        rule.onNodeWithText("Aceitar").performClick()
        // Accepting the notice starts two services in this order: capture with
        // ACTION_PERSISTENT_START, then the overlay with ACTION_AUTO_SESSION.
        val capture = shadowOf(app).nextStartedService
        assertEquals(ScreenOfferCaptureService.ACTION_PERSISTENT_START, capture.action)
        assertEquals(OfferOverlayService.ACTION_AUTO_SESSION, shadowOf(app).nextStartedService.action)
        // Android runs the capture service (ML Kit's provider starts with the app); home then offers to stop it.
        MlKitContext.initializeIfNeeded(app)
        val service = Robolectric.buildService(ScreenOfferCaptureService::class.java, capture).create().startCommand(0, 1)
        rule.onNodeWithText("Parar leitura").performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(ScreenOfferCaptureService.ACTION_STOP, stop.action)
        // The stop intent is delivered to the running capture service before it is destroyed, as
        // Android would deliver it.
        service.withIntent(stop).startCommand(0, 2).destroy()
        rule.onNodeWithText("Iniciar leitura").assertExists()
        // Stopping the reading must also stop the overlay service and set reading_enabled to
        // false.
        assertEquals(OfferOverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertFalse(prefs.getBoolean("reading_enabled", true))
    }

    @Test
    fun privacyNoticeAndNoticeCardAreShownAndDismissed() {
        // The notice holds more text, so it is matched as a substring.
        val privacy = "Corridas, preferências e custos ficam somente neste aparelho."
        open("perfil")
        rule.onNodeWithText("Privacidade").performClick()
        rule.onNodeWithText(privacy, substring = true).assertExists()
        rule.onNodeWithText("Fechar").performClick()
        rule.onNodeWithText(privacy, substring = true).assertDoesNotExist()
        // Enable overlay without a reviewed offer leaves a notice; its card's Fechar hides it.
        ShadowSettings.setCanDrawOverlays(true)
        open("overlay")
        rule.onNodeWithText("Ativar overlay").performClick()
        rule.onNodeWithText("Nenhuma oferta real conferida para mostrar no card.").assertExists()
        // The privacy dialog is already closed, so this Fechar belongs to the notice card.
        rule.onNodeWithText("Fechar").performClick()
        rule.onNodeWithText("Nenhuma oferta real conferida para mostrar no card.").assertDoesNotExist()
    }

    @Test
    fun deleteAllAsksFirstThenEmptiesTheHistoryAndTheLedger() {
        recordRide("25,00")
        // Apagar only asks; the one ride stays in the history until Apagar tudo confirms.
        rule.onNodeWithText("Apagar").performClick()
        rule.onNodeWithText("Apagar todo o histórico?").assertExists()
        assertEquals(1, rule.activity.history.size)
        rule.onNodeWithText("Apagar tudo").performClick()
        rule.onNodeWithText("Nenhuma corrida concluída registrada.").assertExists()
        assertTrue(rule.activity.history.isEmpty())
        // Both stored lists must still decode, with the completed list empty, so deleting rewrites
        // the ledger instead of removing its keys.
        assertTrue(RideLedgerCodec.decode(prefs.getString("ride_history", null)!!, prefs.getString("pending_rides", null)!!).completed.isEmpty())
    }

    @Test
    fun appliedBudgetIsSavedAndSetsTheCostPerKm() {
        open("perfil")
        rule.onNodeWithText("Compor custos · outros lançamentos").performScrollTo().performClick()
        // 2000 km a month at R$ 6 a litre and 12 km a litre: R$ 1000 of fuel, R$ 0.50 per km.
        mapOf("Km de trabalho por mês" to "2000", "Dias trabalhados por mês" to "22", "Horas de trabalho por dia" to "8",
            "Combustível · R$/litro" to "6", "Consumo real · km/litro" to "12"
        ).forEach { (label, value) -> rule.onNodeWithText(label).performScrollTo().performTextInput(value) }
        rule.onNodeWithText("Salvar composição e aplicar ao custo/km").performScrollTo().performClick()
        // With only fuel filled in, the cost per km is the fuel share alone, and saving also marks
        // the cost as confirmed.
        assertEquals(0.5f, prefs.getFloat("costKm", 0f), 1e-6f)
        assertTrue(prefs.getBoolean("cost_confirmed", false))
        // The saved draft keeps the text typed for each field, and km comes back as "2000".
        assertEquals("2000", CostBudgetDraft.decode(prefs.getString("driver_cost_budget", null)).value("km"))
        rule.onNodeWithText("Custo por km salvo: " + money.format(0.5)).assertExists()
    }

    @Test
    fun permissionsPageOpensTheOverlayPermissionScreen() {
        open("permissoes")
        rule.onNodeWithText("Abrir configurações de sobreposição").performScrollTo().performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        // The permission screen is opened for this app through a package: Uri.
        assertEquals("package:${app.packageName}", opened.dataString)
    }

    @Test
    fun analysisShowsTheLastAutomaticOfferWithItsKpis() {
        // As the reading service stores it: R$ 30 over 10 km and 20 min from 99, with the cost confirmed.
        prefs.edit().putBoolean("cost_confirmed", true).putString("capture_last_offer",
            OfferCalculationSnapshot("99", TripInput(30.0, 2.0, 8.0, 5.0, 15.0), System.currentTimeMillis()).encode()).commit()
        open("analise")
        // The provider is shown as a prefix followed by a separator.
        rule.onNodeWithText("99 · ", substring = true).assertExists()
        // 2 + 8 km make the 10,0 km shown; below, 30 / 10 = 3.00 per km, 30 over 20 min = 90.00
        // per hour, 10 × 0.68 = 6.80 of cost and 30 − 6.80 = 23.20 of profit.
        rule.onNodeWithText("10,0 km").assertExists()
        // Fare, R$/km, R$/hora, cost (10 km at the default 0.68) and profit.
        listOf(30.0, 3.0, 90.0, 6.8, 23.2).forEach { rule.onAllNodesWithText(money.format(it)).onFirst().assertExists() }
    }

    /**
     * Scrolls before clicking so targets below the visible part of the page can be reached.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun modelsSettingsPersistAndJingleAndDurationWork() {
        open("modelos")
        click("Modelo e tempo de exibição")
        // The three model radios share the column with their labels; o1 is the first.
        val o1 = { rule.onAllNodes(isSelectable() and hasAnySibling(hasText("O1 · compacto vertical")))[0] }
        o1().performScrollTo().performClick()
        // 8 is saved first; then 0 must be refused with a message, and the stored value must stay
        // 8.
        rule.onNodeWithText("Tempo do cartão na tela · segundos").performTextReplacement("8")
        click("Salvar tempo do cartão")
        rule.onNodeWithText("Tempo do cartão na tela · segundos").performTextReplacement("0")
        click("Salvar tempo do cartão")
        rule.onNodeWithText("Informe um número inteiro de segundos maior que zero.").assertExists()
        assertEquals(8L, prefs.getLong("overlay_display_seconds", 0L))
        click("Sons do semáforo")
        click("Testar som verde")
        // ToneGenerator's shadow records the tones played, and the green test must have played at
        // least one.
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        rule.activityRule.scenario.recreate()
        open("modelos")
        assertEquals("o1", prefs.getString("overlay_mode", null))
        // After recreation the model section may already be open, so it is clicked only when the
        // O1 label is missing.
        if (rule.onAllNodesWithText("O1 · compacto vertical").fetchSemanticsNodes().isEmpty()) click("Modelo e tempo de exibição")
        o1().assertIsSelected()
    }

    @Test
    fun profileCostGuideShowsFourWorkedExamplesAndOpensSources() {
        open("perfil")
        click("Sobre cálculos")
        // Each guide example must show a title numbered from 1 with its own cost per km.
        DriverCostGuide.examples.forEachIndexed { i, ex ->
            rule.onNodeWithText("Exemplo ${i + 1} · custo ${money.format(ex.costPerKm)}/km").assertExists()
        }
        // Example 1: 0.50 fuel + 0.12 + 0.04 + 600/3000 = 0.86/km; R$ 24 over 12 km and 25 min.
        click("Exemplo 1 · custo ${money.format(0.86)}/km")
        // 24 / 12 = 2.00 per km, 24 over 25 min = 57.60 per hour, and 24 − 12 × 0.86 = 24 − 10.32
        // = 13.68 of profit.
        rule.onNodeWithText("Custo total: ${money.format(0.86)}/km").assertExists()
        rule.onNodeWithText("R$/km: ${money.format(2.0)} · R$/hora: ${money.format(57.6)}").assertExists()
        rule.onNodeWithText("Lucro: ${money.format(13.68)}").assertExists()
        click("Fontes e orientações")
        click("ANP · preços de combustíveis")
        // Sources open with ACTION_VIEW, and only the Uri's host is checked.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("www.gov.br", opened.data?.host)
    }

    @Test
    fun dailyReportShowsTheDaysTotals() {
        val now = System.currentTimeMillis()
        rule.runOnUiThread {
            // The ride is added to history directly on the UI thread with completedAt set to now,
            // so its 12 km, 30 min, 22 profit and 30 fare land in today's report.
            rule.activity.history.add(TripResult(30.0, 12.0, 30.0, 2.5, 60.0, 1.0, 8.0, 22.0, "BOA", completedAt = now, acceptedAt = now))
        }
        open("diario")
        rule.onNodeWithText("Km rodados informados: 12,0 km").assertExists()
        rule.onNodeWithText("Tempo total informado: 30 min").assertExists()
        rule.onNodeWithText("Resultado parcial estimado: ${money.format(22.0)}").assertExists()
        rule.onNodeWithText("TOTAL DO DIA · BRUTO: ${money.format(30.0)}").assertExists()
    }
}
