/*
 * Holds the app's Compose state, seeded from SharedPreferences, and drives the reading setup, the
 * ride ledger and the dialogs around MainActivityRydavoAppContent. onCreate decodes the ledger
 * into history and pending, registers a listener that copies service-written status keys into
 * state, and starts the voice engine. Each composition of Screen grades the typed offer and the
 * last automatically read offer against the current minimums. continueReadingSetup works through
 * one missing permission per pass and is re-entered from onResume until the session starts or a
 * grant is refused. Ledger changes go through saveLedger, which commits to disk before replacing
 * the in-memory lists. The top-level helpers take their state as parameters.
 */
package br.com.calvizo.app

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * The launcher: holds the app's state (read from the "rydavo" preferences under the keys the
 * services read), the ride ledger and the dialogs, and shows MainActivityRydavoAppContent with
 * the bottom bar that switches its page.
 */
class MainActivity : ComponentActivity() {
    /**
     * lazy defers the read until after onCreate, once the activity has a Context. The lazy state
     * fields below depend on this, since they read prefs when first used.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("rydavo", MODE_PRIVATE) }
    /** The page switch's state; the start harness and tests set it to open a page. */
    internal val page = mutableStateOf("inicio")
    /**
     * This is a single message line that each action overwrites. An empty string means no message.
     */
    internal val notice = mutableStateOf("")
    /**
     * history and pending mirror the stored ledger. After onCreate, only saveLedger replaces their
     * contents.
     */
    internal val history = mutableStateListOf<TripResult>()
    /**
     * These are rides that were accepted but not yet recorded as completed. Clearing history keeps
     * them.
     */
    internal val pending = mutableStateListOf<AcceptedRide>()
    /** False when the stored ledger could not be decoded: then nothing overwrites it. */
    internal val ledgerWritable = mutableStateOf(true)
    /** The voice engine; it lives as long as the activity. tts holds it once it is ready. */
    internal var ttsEngine: TextToSpeech? = null
    /**
     * tts stays null until the engine reports SUCCESS. If setup fails, it stays null while
     * ttsEngine still holds the engine.
     */
    private val tts = mutableStateOf<TextToSpeech?>(null)

    /**
     * While this is true, reading setup is in progress. The LaunchedEffect in Screen starts the
     * chain when it becomes true.
     */
    private val captureSetupRequested = mutableStateOf(false)
    /**
     * This shows the reading-notice dialog. Dismissing that dialog also cancels the setup request.
     */
    private val showDisclosure = mutableStateOf(false)
    private val showPrivacy = mutableStateOf(false)
    private val confirmClearHistory = mutableStateOf(false)
    private val billingCheckBusy = mutableStateOf(false)
    /** The settings screen that reading setup sent the user to, so a return without the grant ends it. */
    private var setupStep: String? = null

    /**
     * The fallback is returned when the key is absent.
     */
    private fun text(key: String, fallback: String = "") = prefs.getString(key, null) ?: fallback
    /**
     * When the key is absent and there is no fallback, the result is "" rather than "0.0", so the
     * field appears blank. For example, "fare" with no key gives "", and "minKm" with fallback
     * 1.8f gives "1.8".
     */
    private fun floatText(key: String, fallback: Float? = null): String =
        if (prefs.contains(key) || fallback != null) prefs.getFloat(key, fallback ?: 0f).toString() else ""

    /**
     * This and the other lazy states read prefs once, on first use. Later writes by other code
     * only reach them through prefsListener or explicit assignment.
     */
    private val languageChoice by lazy { mutableStateOf(text("ui_language", "pt-BR")) }
    private val themeChoice by lazy { mutableStateOf(DisplayPreferences.theme(prefs.getString("ui_theme", null))) }
    private val audioEnabled by lazy { mutableStateOf(prefs.getBoolean("audio_enabled", true)) }
    private val greenJingle by lazy { mutableStateOf(prefs.getBoolean("jingle_green", false)) }
    private val redJingle by lazy { mutableStateOf(prefs.getBoolean("jingle_red", false)) }
    private val carVoiceOn by lazy { mutableStateOf(prefs.getBoolean("car_voice_enabled", false)) }
    private val jingleVolume by lazy { mutableIntStateOf(prefs.getInt("jingle_volume", 55)) }
    private val overlayDisplayEnabled by lazy { mutableStateOf(prefs.getBoolean("overlay_display_enabled", true)) }
    private val overlayMode by lazy { mutableStateOf(RydavoOverlaySettings.mode(prefs.getString("overlay_mode", null))) }
    private val metrics by lazy { mutableStateListOf(*RydavoOverlaySettings.metrics(prefs.getString("overlay_metrics", null)).toTypedArray()) }
    private val overlayFontSize by lazy { mutableIntStateOf(DisplayPreferences.fontSizeSp(prefs.getInt("overlay_font_size", 16))) }
    private val overlayFontStyle by lazy { mutableStateOf(DisplayPreferences.fontStyle(prefs.getString("overlay_font_style", null))) }
    private val overlayCardColor by lazy { mutableStateOf(DisplayPreferences.cardColor(prefs.getString("overlay_card_color", null))) }
    private val transparency by lazy { mutableIntStateOf(DisplayPreferences.overlayTransparency(prefs.getInt("overlay_transparency", 0))) }
    /**
     * A stored value of zero or less is shown as a blank field, not "0".
     */
    private val displaySeconds by lazy { mutableStateOf(prefs.getLong(OfferDisplayDuration.PREF_SECONDS, 0L).takeIf { it > 0L }?.toString() ?: "") }
    private val flashGreen by lazy { mutableStateOf(prefs.getBoolean("overlay_flash_green", false)) }
    private val flashYellow by lazy { mutableStateOf(prefs.getBoolean("overlay_flash_yellow", false)) }
    private val flashRed by lazy { mutableStateOf(prefs.getBoolean("overlay_flash_red", false)) }
    /**
     * These defaults match the fallbacks that Screen uses when a field cannot be parsed.
     */
    private val minKm by lazy { mutableStateOf(floatText("minKm", 1.8f)) }
    private val minHour by lazy { mutableStateOf(floatText("minHour", 50f)) }
    private val costKm by lazy { mutableStateOf(floatText("costKm", 0.68f)) }
    private val target by lazy { mutableStateOf(text("target")) }
    private val fare by lazy { mutableStateOf(floatText("fare")) }
    private val pickupKm by lazy { mutableStateOf(floatText("pickupKm")) }
    private val rideKm by lazy { mutableStateOf(floatText("rideKm")) }
    private val pickupMin by lazy { mutableStateOf(floatText("pickupMin")) }
    private val rideMin by lazy { mutableStateOf(floatText("rideMin")) }
    private val offerSource by lazy { mutableStateOf(text("offer_source")) }
    /**
     * This is derived once from offerSource when first read. A later change to offerSource does
     * not update it on its own.
     */
    private val isDemoSample by lazy { mutableStateOf(offerSource.value == "demo") }
    private val criteriaConfirmed by lazy { mutableStateOf(prefs.getBoolean("criteria_confirmed", false)) }
    private val costConfirmed by lazy { mutableStateOf(prefs.getBoolean("cost_confirmed", false)) }
    private val readStatus by lazy { mutableStateOf(text("capture_read_status")) }
    private val stopReason by lazy { mutableStateOf(text("capture_stop_reason")) }
    private val lastOffer by lazy { mutableStateOf(prefs.getString("capture_last_offer", null)) }
    private val lastCardStatus by lazy { mutableStateOf(text("capture_last_card_status")) }
    private val lastCardProvider by lazy { mutableStateOf(text("capture_last_card_provider")) }
    private val lastCardDetail by lazy { mutableStateOf(text("capture_last_card_detail")) }

    /**
     * "BOA" is the resting grade. The traffic-light test returns to it when it finishes.
     */
    private val previewTestGrade = mutableStateOf("BOA")
    private val previewTestRun = mutableIntStateOf(0)
    private val previewTestActive = mutableStateOf(false)
    /**
     * Each increment restarts the test. The value 0 means it was never requested.
     */
    private val previewTestRequested = mutableIntStateOf(0)
    private val metricMenuSlot = mutableStateOf<Int?>(null)
    /**
     * The completion fields below are filled by beginCompletion and read by completeRide.
     */
    private val completingPendingId = mutableStateOf<String?>(null)
    private val completionOperationId = mutableStateOf("")
    private val completionSource = mutableStateOf<TripResult?>(null)
    private val finalCostKm = mutableStateOf("")
    private val finalFare = mutableStateOf("")
    private val finalKm = mutableStateOf("")
    private val finalMin = mutableStateOf("")
    private val confirmCompletedTrip = mutableStateOf(false)

    /** The services write the reading statuses; the page follows them (held here: prefs keep listeners weakly). */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
        when (key) {
            "capture_read_status" -> readStatus.value = p.getString(key, null).orEmpty()
            "capture_stop_reason" -> stopReason.value = p.getString(key, null).orEmpty()
            "capture_last_offer" -> lastOffer.value = p.getString(key, null)
            "capture_last_card_status" -> lastCardStatus.value = p.getString(key, null).orEmpty()
            "capture_last_card_provider" -> lastCardProvider.value = p.getString(key, null).orEmpty()
            "capture_last_card_detail" -> lastCardDetail.value = p.getString(key, null).orEmpty()
            "criteria_confirmed" -> criteriaConfirmed.value = p.getBoolean(key, false)
            "cost_confirmed" -> costConfirmed.value = p.getBoolean(key, false)
        }
    }

    /** Android 8 to 10: the screen-capture permission's result starts the projection session. */
    private val projection = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { answer ->
        val data = answer.data
        // The session starts only when the user allowed capture and the result carries its data
        // Intent.
        if (answer.resultCode == RESULT_OK && data != null) {
            startReading(
                Intent(this, ScreenOfferCaptureService::class.java).setAction(ScreenOfferCaptureService.ACTION_START)
                    .putExtra(ScreenOfferCaptureService.EXTRA_RESULT_CODE, answer.resultCode)
                    .putExtra(ScreenOfferCaptureService.EXTRA_RESULT_DATA, data)
            )
        } else {
            // Resetting the request lets a later request turn it true again and restart the setup
            // effect.
            captureSetupRequested.value = false
            notice.value = localized(languageChoice, "Captura de tela não autorizada; a leitura não foi iniciada.", "Screen capture was not allowed; reading did not start.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If decoding fails or throws, stored is null. Absent keys decode as "[]", which is an
        // empty ledger, not a failure.
        val stored = runCatching { RideLedgerCodec.decode(text("ride_history", "[]"), text("pending_rides", "[]")) }.getOrNull()
        // With an unreadable ledger, the lists stay empty and every later save is refused, so the
        // stored data is kept as it was.
        if (stored == null) ledgerWritable.value = false else { history.addAll(stored.completed); pending.addAll(stored.pending) }
        // This is paired with the unregister call in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        // The callback reads the ttsEngine field when it runs, rather than capturing the
        // constructor's result.
        ttsEngine = TextToSpeech(this) { status -> if (status == TextToSpeech.SUCCESS) tts.value = ttsEngine }
        // Screen reads the lazy states, so their first pref reads happen during the first
        // composition.
        setContent { Screen() }
    }

    /**
     * onResume is also called when returning from a settings screen that setup opened.
     */
    override fun onResume() {
        super.onResume()
        // The setup resumes only when one of its own settings screens was opened, which is what
        // setupStep records.
        if (captureSetupRequested.value && setupStep != null) continueReadingSetup(resumed = true)
    }

    override fun onDestroy() {
        // Unregistering first means no status update reaches state during teardown.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        ttsEngine?.shutdown()
        ttsEngine = null
        super.onDestroy()
    }

    @Composable
    private fun Screen() {
        // Only the value "dark" selects the dark scheme. Any other value gives the light one.
        MaterialTheme(colorScheme = if (themeChoice.value == "dark") darkColorScheme() else lightColorScheme()) {
            // The locale and formatter are recomputed when languageChoice changes.
            val displayLocale = displayLocaleFor(languageChoice.value)
            val currencyFormatter = currencyFormatterFor(languageChoice.value)
            // Blank or unparseable minimums fall back to 1.8, 50 and 0.68, the same defaults the
            // fields start with.
            val criteria = DriverCriteria(parseDecimal(minKm.value) ?: 1.8, parseDecimal(minHour.value) ?: 50.0, parseDecimal(costKm.value) ?: 0.68)
            // Missing offer fields become NaN instead of zero, so a blank field is never priced as
            // a real zero.
            val nan = Double.NaN
            val result = TripCalculator.evaluate(
                TripInput(parseDecimal(fare.value) ?: nan, parseDecimal(pickupKm.value) ?: nan, parseDecimal(rideKm.value) ?: nan, parseDecimal(pickupMin.value) ?: nan, parseDecimal(rideMin.value) ?: nan),
                criteria
            )
            // This is the offer last written by the reading services. It is null when none is
            // stored or it cannot be decoded.
            val automaticSnapshot = OfferCalculationSnapshot.decode(lastOffer.value)
            // The stored offer is graded again with the current criteria, so editing a minimum
            // changes its grade immediately.
            val automaticResult = automaticSnapshot?.let { TripCalculator.evaluate(it.input, criteria) }
            // This is read on every composition. The status text below is built from it.
            val captureRunning = ScreenOfferCaptureService.sessionRunning
            val captureStatusText = if (captureRunning) {
                localized(languageChoice, "Leitura ativa", "Reading active") + readStatus.value.let { if (it.isEmpty()) "" else " · $it" }
            } else {
                localized(languageChoice, "Leitura parada", "Reading stopped") +
                    stopReason.value.let { if (it.isEmpty()) "" else localized(languageChoice, " · último motivo: ", " · last stop reason: ") + it }
            }
            // The answer is ignored. Asking is enough, and the overlay flow does not wait for the
            // reply.
            val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
            // If the user cancels the file picker, the uri is null and nothing is written.
            val exportHistory = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri -> if (uri != null) exportTo(uri) }
            // The effect runs when the flag turns true and does nothing when it turns false.
            LaunchedEffect(captureSetupRequested.value) { if (captureSetupRequested.value) continueReadingSetup(resumed = false) }
            // The traffic-light test: one second (two pulses) per grade, jingles for green and red.
            LaunchedEffect(previewTestRequested.intValue) {
                // The counter starts at 0, so the first composition does not start a test.
                if (previewTestRequested.intValue == 0) return@LaunchedEffect
                // previewTestActive stays true for the whole run, about three seconds.
                previewTestActive.value = true
                // Each grade is shown for one second, in the order green, yellow, red.
                for (grade in listOf("BOA", "ATENÇÃO", "RUIM")) {
                    // previewTestRun is incremented for every grade, so the same grade still
                    // counts as a new pulse.
                    previewTestGrade.value = grade
                    previewTestRun.intValue++
                    if (audioEnabled.value && grade != "ATENÇÃO") JinglePlayer.play(this@MainActivity, grade == "BOA", jingleVolume.intValue)
                    // The yellow step is silent, and every step still waits its full second.
                    delay(1000L)
                }
                // When the run ends, it returns to the resting state.
                previewTestActive.value = false
                previewTestGrade.value = "BOA"
            }
            // Back from "configuracoes" goes to "perfil", and back from any other page goes to the
            // home page. On the home page this handler is off, so the system's back action
            // applies.
            BackHandler(page.value != "inicio") { page.value = if (page.value == "configuracoes") "perfil" else "inicio" }
            Scaffold(bottomBar = {
                // The eight icons share the width, so they fit narrow phones; each has its page's word under it
                // and the open page's item is highlighted.
                Surface(tonalElevation = 3.dp) {
                    // The eight items below share the row's width equally through weight.
                    Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(4.dp, 8.dp), Arrangement.spacedBy(2.dp), Alignment.CenterVertically) {
                        // The page keys here must match the keys that page.value is set to
                        // elsewhere.
                        listOf(
                            Triple(R.drawable.ic_nav_inicio, "inicio", localized(languageChoice, "Início", "Home")),
                            Triple(R.drawable.ic_nav_corridas, "diario", localized(languageChoice, "Diário", "Daily")),
                            Triple(R.drawable.ic_nav_mapa, "overlay", "Overlay"),
                            Triple(R.drawable.ic_nav_voz, "copiloto", localized(languageChoice, "Voz", "Voice")),
                            Triple(R.drawable.ic_nav_historico, "historico", localized(languageChoice, "Histórico", "History")),
                            Triple(R.drawable.ic_nav_semaforo, "modelos", localized(languageChoice, "Semáforos", "Lights")),
                            Triple(R.drawable.ic_nav_perfil, "perfil", localized(languageChoice, "Perfil", "Profile")),
                            Triple(R.drawable.ic_nav_configuracoes, "configuracoes", localized(languageChoice, "Config.", "Settings"))
                        ).forEach { (icon, key, word) ->
                            Column(
                                Modifier.weight(1f).height(56.dp).clip(CircleShape)
                                    .background(if (page.value == key) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                                    .selectable(page.value == key, role = Role.Tab) { page.value = key },
                                Arrangement.Center, Alignment.CenterHorizontally
                            ) {
                                // The content description is the raw page key, not the translated
                                // word.
                                Image(painterResource(icon), contentDescription = key, modifier = Modifier.size(24.dp))
                                // The label is kept to one line without wrapping, so long words
                                // are cut off instead of growing the bar.
                                Text(word, fontSize = 10.sp, letterSpacing = 0.sp, maxLines = 1, softWrap = false)
                            }
                        }
                    }
                }
            }) { padding ->
                MainActivityRydavoAppContent(
                    MaterialTheme.colorScheme.background, history, prefs, result, this, notificationPermission, metrics, pending,
                    captureSetupRequested, page, languageChoice, currencyFormatter, captureRunning, rememberCoroutineScope(),
                    captureStatusText, billingCheckBusy, notice, lastCardStatus, lastCardProvider, lastCardDetail, automaticResult,
                    automaticSnapshot, criteriaConfirmed.value || costConfirmed.value, displayLocale, offerSource, isDemoSample,
                    minKm, minHour, costKm, target, fare, pickupKm, rideKm, pickupMin, rideMin, overlayDisplayEnabled, overlayMode,
                    audioEnabled, greenJingle, redJingle, carVoiceOn, overlayFontSize, overlayFontStyle, overlayCardColor,
                    transparency, previewTestGrade, previewTestRun, previewTestActive, previewTestRequested, displaySeconds,
                    flashGreen, flashYellow, flashRed, metricMenuSlot, jingleVolume, ledgerWritable, completingPendingId,
                    completionOperationId, completionSource, finalCostKm, finalFare, finalKm, finalMin, confirmCompletedTrip,
                    exportHistory, confirmClearHistory, carVoiceOn, tts, showPrivacy, themeChoice
                )(padding)
            }
            // Dialogs are placed inside MaterialTheme, so they use the same color scheme as the
            // page.
            Dialogs()
        }
    }

    @Composable
    private fun Dialogs() {
        // This uses the same local t helper as the rest of the activity.
        fun t(pt: String, en: String) = localized(languageChoice, pt, en)
        // Accepting the notice records it and re-enters the setup. Declining ends the setup
        // request.
        if (showDisclosure.value) AlertDialog(
            onDismissRequest = { showDisclosure.value = false; captureSetupRequested.value = false },
            title = { Text(t("Aviso de leitura", "Reading notice")) },
            text = {
                Text(t(
                    "Durante a sessão, o RYDAVO lê no aparelho o texto e a imagem das ofertas Uber/99 na tela, e qual aplicativo está ativo, para mostrar o semáforo. Nada sai do aparelho; o app não toca em botões nem aceita corridas.",
                    "During a session, RYDAVO reads on this device the text and image of Uber/99 offers on screen, and which app is active, to show the traffic light. Nothing leaves the device; the app never taps buttons or accepts rides."
                ))
            },
            confirmButton = { TextButton(onClick = { ReadingDisclosure.accept(this); showDisclosure.value = false; continueReadingSetup(resumed = false) }) { Text(t("Aceitar", "Accept")) } },
            dismissButton = { TextButton(onClick = { showDisclosure.value = false; captureSetupRequested.value = false }) { Text(t("Agora não", "Not now")) } }
        )
        // The privacy dialog has only a close action.
        if (showPrivacy.value) AlertDialog(
            onDismissRequest = { showPrivacy.value = false },
            title = { Text(t("Privacidade", "Privacy")) },
            text = {
                Text(t(
                    "Corridas, preferências e custos ficam somente neste aparelho. A leitura de ofertas é local e só acontece durante a sessão que você inicia. Exportar gera um arquivo que você escolhe onde salvar.",
                    "Rides, preferences and costs stay on this device only. Offer reading is local and happens only during a session you start. Export writes a file where you choose."
                ))
            },
            confirmButton = { TextButton(onClick = { showPrivacy.value = false }) { Text(t("Fechar", "Close")) } }
        )
        // This clears only the completed rides and keeps the pending ones. The confirmation notice
        // appears only if the save succeeded.
        if (confirmClearHistory.value) AlertDialog(
            onDismissRequest = { confirmClearHistory.value = false },
            title = { Text(t("Apagar todo o histórico?", "Delete all history?")) },
            text = { Text(t("As corridas registradas serão apagadas deste aparelho.", "Recorded rides will be deleted from this device.")) },
            confirmButton = {
                TextButton(onClick = {
                    confirmClearHistory.value = false
                    if (saveLedger(RideLedgerSnapshot(emptyList(), pending.toList()))) notice.value = t("Histórico apagado.", "History deleted.")
                }) { Text(t("Apagar tudo", "Delete all")) }
            },
            dismissButton = { TextButton(onClick = { confirmClearHistory.value = false }) { Text(t("Cancelar", "Cancel")) } }
        )
        // Each field edits its state directly. Nothing is checked until Record is tapped.
        if (confirmCompletedTrip.value) AlertDialog(
            onDismissRequest = { confirmCompletedTrip.value = false },
            title = { Text(t("Registrar corrida concluída", "Record completed ride")) },
            text = {
                Column {
                    // These are the four states, each shown with its label in the completion
                    // dialog.
                    listOf(
                        finalFare to t("Valor recebido (R$)", "Fare received (BRL)"), finalKm to t("Km totais", "Total km"),
                        finalMin to t("Minutos totais", "Total minutes"), finalCostKm to t("Custo por km (R$)", "Cost per km (BRL)")
                    ).forEach { (state, label) ->
                        OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { completeRide() }) { Text(t("Registrar", "Record")) } },
            dismissButton = { TextButton(onClick = { confirmCompletedTrip.value = false }) { Text(t("Cancelar", "Cancel")) } }
        )
    }

    /** Records the ride in the completion dialog through RideCompletion; each status gets its notice. */
    private fun completeRide() {
        // This uses the same local t helper as the rest of the activity.
        fun t(pt: String, en: String) = localized(languageChoice, pt, en)
        // The fare accepts either decimal separator through parseDecimal.
        val fareValue = parseDecimal(finalFare.value)
        // A blank, unparseable, zero or negative fare is rejected before anything else is checked.
        if (fareValue == null || fareValue <= 0.0) {
            notice.value = t("Informe o valor recebido pela corrida.", "Enter the fare received for the ride.")
            return
        }
        // Pickup is passed as zero, so the entered km and minutes are taken as the ride's whole
        // totals.
        val realized = TripCalculator.evaluate(
            TripInput(fareValue, 0.0, parseDecimal(finalKm.value) ?: Double.NaN, 0.0, parseDecimal(finalMin.value) ?: Double.NaN),
            DriverCriteria(parseDecimal(minKm.value) ?: 1.8, parseDecimal(minHour.value) ?: 50.0, parseDecimal(finalCostKm.value) ?: Double.NaN)
        )
        // A null result from evaluate means the km, minutes or cost could not be priced. The
        // dialog stays open.
        if (realized == null) {
            notice.value = t("Confira km, minutos e custo por km: números maiores que zero.", "Check km, minutes and cost per km: numbers above zero.")
            return
        }
        // prepare works on copies of the lists. Nothing changes until saveLedger writes the
        // snapshot it returns.
        val outcome = RideCompletion.prepare(
            RideLedgerSnapshot(history.toList(), pending.toList()), completionOperationId.value, completingPendingId.value, realized, System.currentTimeMillis()
        )
        // One notice is chosen for each completion status.
        notice.value = when (outcome.status) {
            // If the save fails, the notice is left as saveLedger set it.
            CompletionStatus.APPLIED -> if (saveLedger(outcome.snapshot)) t("Corrida registrada no histórico.", "Ride recorded in history.") else notice.value
            CompletionStatus.ALREADY_RECORDED -> t("Esta corrida já estava registrada.", "This ride was already recorded.")
            CompletionStatus.INVALID -> t("Dados da corrida inválidos; nada foi registrado.", "Invalid ride data; nothing was recorded.")
            CompletionStatus.PENDING_NOT_FOUND -> t("A oferta aceita não está mais pendente; nada foi registrado.", "The accepted offer is no longer pending; nothing was recorded.")
        }
        // For INVALID the dialog stays open so the values can be corrected. Every other status
        // closes it.
        if (outcome.status != CompletionStatus.INVALID) confirmCompletedTrip.value = false
    }

    /** Writes the ledger and only then shows it; a ledger that could not be read is never overwritten. */
    private fun saveLedger(snapshot: RideLedgerSnapshot): Boolean {
        // The encoding happens before the writable check, but nothing is written when the check
        // fails.
        val (completedJson, pendingJson) = RideLedgerCodec.encode(snapshot)
        // commit writes synchronously and reports failure. Either an unreadable ledger or a failed
        // write leaves both the disk and the lists unchanged.
        if (!ledgerWritable.value || !prefs.edit().putString("ride_history", completedJson).putString("pending_rides", pendingJson).commit()) {
            notice.value = localized(languageChoice, "O histórico salvo não pôde ser lido; nada foi alterado.", "The saved history could not be read; nothing was changed.")
            return false
        }
        // The lists are replaced only after the write succeeded, so the screen never shows rides
        // that were not saved.
        history.clear(); history.addAll(snapshot.completed)
        pending.clear(); pending.addAll(snapshot.pending)
        return true
    }

    /**
     * exportTo is called by the file-picker launcher with the uri the user chose.
     */
    private fun exportTo(uri: Uri) {
        // Any exception, including a missing output stream, shows the failure message instead.
        notice.value = try {
            // The export is built from a copy of history in the current language.
            val csv = TripHistoryCsv.export(history.toList(), language = languageChoice.value)
            (contentResolver.openOutputStream(uri) ?: error("no stream")).use { it.write(csv.toByteArray()) }
            // This message is shown only after the stream was written and closed.
            localized(languageChoice, "Histórico exportado.", "History exported.")
        } catch (_: Exception) {
            localized(languageChoice, "Não foi possível exportar o histórico.", "Could not export the history.")
        }
    }

    /**
     * Reading setup: the reading notice first, then overlay permission, usage access and (Android
     * 11+) the accessibility service, each asked for on its settings screen; then the session.
     */
    private fun continueReadingSetup(resumed: Boolean) {
        // This uses the same local t helper as the rest of the activity.
        fun t(pt: String, en: String) = localized(languageChoice, pt, en)
        // Setup waits for the notice to be accepted. The dialog's Accept button calls this
        // function again.
        if (!ReadingDisclosure.isAccepted(this)) { showDisclosure.value = true; return }
        // This flag is written before the permission checks, so it is true even if setup later
        // stops.
        prefs.edit().putBoolean("reading_enabled", true).apply()
        // Without a saved card duration, the user is sent to the traffic-light page and the
        // request ends.
        if (OfferDisplayDuration.millis(prefs.getLong(OfferDisplayDuration.PREF_SECONDS, 0L)) == null) {
            captureSetupRequested.value = false
            page.value = "modelos"
            notice.value = t("Salve o tempo do cartão em Semáforos antes de iniciar a leitura.", "Save the card duration in Traffic lights before starting to read.")
            return
        }
        // Only the first missing grant is handled on each pass, in this order: overlay, usage
        // access, then accessibility on Android 11 and later.
        val missing = when {
            !Settings.canDrawOverlays(this) -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            !UsageOriginMonitor.hasAccess(this) -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !OfferReadingAccessibilityService.isEnabled(this) -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            else -> null
        }
        // A missing grant opens its settings screen. The next pass comes from onResume.
        if (missing != null) {
            // Coming back from that same screen without the grant ends the setup instead of looping.
            if (resumed && setupStep == missing.action) {
                setupStep = null
                captureSetupRequested.value = false
                notice.value = t("Permissão não concedida; a leitura não foi iniciada.", "Permission not granted; reading did not start.")
                return
            }
            // This records which screen was opened, so the resumed pass can compare against it.
            setupStep = missing.action
            notice.value = t("Autorize o RYDAVO na tela que abriu e volte ao app.", "Allow RYDAVO on the screen that opened, then come back.")
            startActivity(missing)
            return
        }
        // All grants are present, so there is no settings screen left to track.
        setupStep = null
        // From Android 11 the session starts directly. Older versions must first ask for screen
        // capture, and the projection callback starts the session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startReading(Intent(this, ScreenOfferCaptureService::class.java).setAction(ScreenOfferCaptureService.ACTION_PERSISTENT_START))
        } else {
            projection.launch((getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent())
        }
    }

    /** Starts the reading service together with the overlay's automatic session. */
    private fun startReading(capture: Intent) {
        // The request is cleared before the services start, so a later request can run setup
        // again.
        captureSetupRequested.value = false
        // Clearing the notice removes any setup message left from the steps before.
        notice.value = ""
        // The capture service and the overlay's automatic session start together.
        startForegroundService(capture)
        startForegroundService(Intent(this, OfferOverlayService::class.java).setAction(OfferOverlayService.ACTION_AUTO_SESSION))
    }
}

/** A typed number with either decimal separator, e.g. "12,5" or "12.5"; null when it is none. */
internal fun parseDecimal(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()

/**
 * This always uses a dot and two decimals, whatever the language. parseDecimal reads it back. For
 * example, 0.6834 becomes "0.68".
 */
private fun fieldText(value: Double): String = String.format(Locale.US, "%.2f", value)

/** Opens the completion dialog, prefilled from the pending ride, or empty for a ride without one. */
internal fun beginCompletion(
    prefs: SharedPreferences,
    ledgerWritable: MutableState<Boolean>,
    languageChoice: MutableState<String>,
    notice: MutableState<String>,
    pending: SnapshotStateList<AcceptedRide>,
    completingPendingId: MutableState<String?>,
    completionOperationId: MutableState<String>,
    completionSource: MutableState<TripResult?>,
    costKm: MutableState<String>,
    finalCostKm: MutableState<String>,
    finalFare: MutableState<String>,
    finalKm: MutableState<String>,
    finalMin: MutableState<String>,
    confirmCompletedTrip: MutableState<Boolean>,
    ride: AcceptedRide?
) {
    // An unreadable ledger blocks the dialog from opening, since saveLedger would refuse the
    // result anyway.
    if (!ledgerWritable.value) {
        notice.value = localized(languageChoice, "O histórico salvo não pôde ser lido; nada será alterado.", "The saved history could not be read; nothing will be changed.")
        return
    }
    // RideCompletion requires a pending ride's id as the operation id; a new ride gets a fresh one.
    completingPendingId.value = ride?.localId
    // Without a pending ride, completingPendingId is null and the operation gets a new random id.
    completionOperationId.value = ride?.localId ?: UUID.randomUUID().toString()
    // completionSource keeps the pending ride's result, or null for a new ride.
    completionSource.value = ride?.ride
    // For a new ride, the fare, km and minutes fields start blank.
    finalFare.value = ride?.let { fieldText(it.ride.fare) } ?: ""
    finalKm.value = ride?.let { fieldText(it.ride.totalKm) } ?: ""
    finalMin.value = ride?.let { fieldText(it.ride.totalMin) } ?: ""
    // If the cost field is blank, the stored float is used, or 0.68 when none is stored.
    finalCostKm.value = costKm.value.ifBlank { prefs.getFloat("costKm", 0.68f).toString() }
    // The dialog opens only after all its fields are set.
    confirmCompletedTrip.value = true
}

/** Ends the reading session (the capture service then stops the overlay's automatic session). */
internal fun stopCapture(prefs: SharedPreferences, activity: MainActivity, captureSetupRequested: MutableState<Boolean>) {
    // Any setup still waiting for a grant is cancelled as well.
    captureSetupRequested.value = false
    // This flag is written before the stop command is sent.
    prefs.edit().putBoolean("reading_enabled", false).apply()
    // The stop command is sent with startService rather than as a foreground start.
    activity.startService(Intent(activity, ScreenOfferCaptureService::class.java).setAction(ScreenOfferCaptureService.ACTION_STOP))
}

/**
 * Shows the saved offer on the floating card: notification and overlay permissions asked for,
 * only a real, non-demo offer, the offer and criteria written where OfferOverlayService reads
 * them, and the service started in manual mode.
 */
internal fun enableOverlay(
    result: TripResult?,
    activity: MainActivity,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    offerSource: MutableState<String>,
    isDemoSample: MutableState<Boolean>,
    languageChoice: MutableState<String>,
    notice: MutableState<String>,
    prefs: SharedPreferences,
    minKm: MutableState<String>,
    minHour: MutableState<String>,
    costKm: MutableState<String>,
    target: MutableState<String>,
    fare: MutableState<String>,
    pickupKm: MutableState<String>,
    rideKm: MutableState<String>,
    pickupMin: MutableState<String>,
    rideMin: MutableState<String>
) {
    // On Android 13 and later the notification request is launched without waiting, and the flow
    // continues whatever the answer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // Without overlay permission, the settings screen opens and the user has to tap again. Nothing
    // is saved on this pass.
    if (!Settings.canDrawOverlays(activity)) {
        notice.value = localized(languageChoice, "Autorize a sobreposição e toque de novo em Ativar overlay.", "Allow the overlay, then tap Enable overlay again.")
        activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")))
        return
    }
    // A demo or unreviewed offer stops here, before any value is written.
    if (!OfferSafety.canRegister(result, isDemoSample.value, offerSource.value)) {
        notice.value = localized(languageChoice, "Nenhuma oferta real conferida para mostrar no card.", "No reviewed real offer to show on the card.")
        return
    }
    // All the writes below go through one editor and are applied together.
    val editor = prefs.edit()
    // Fields that cannot be parsed are skipped, so their previous stored floats stay in place.
    listOf("fare" to fare, "pickupKm" to pickupKm, "rideKm" to rideKm, "pickupMin" to pickupMin, "rideMin" to rideMin, "minKm" to minKm, "minHour" to minHour, "costKm" to costKm)
        .forEach { (key, state) -> parseDecimal(state.value)?.let { editor.putFloat(key, it.toFloat()) } }
    // offer_updated_at records when this offer was written.
    editor.putString("target", target.value).putString("offer_source", offerSource.value)
        .putLong("offer_updated_at", System.currentTimeMillis()).apply()
    // This intent has no action, which sets it apart from the ACTION_AUTO_SESSION start used by
    // startReading.
    activity.startForegroundService(Intent(activity, OfferOverlayService::class.java))
    // The success notice is shown only after the service was started.
    notice.value = localized(languageChoice, "Overlay ativado para a oferta conferida.", "Overlay enabled for the reviewed offer.")
}

/** The master audio switch through AlertAudioState.setMaster, saved under the services' keys. */
internal fun setAlertAudio(
    prefs: SharedPreferences,
    audioEnabled: MutableState<Boolean>,
    greenJingle: MutableState<Boolean>,
    redJingle: MutableState<Boolean>,
    carVoiceOn: MutableState<Boolean>,
    on: Boolean
) {
    // setMaster decides how the green, red and voice flags change along with the master switch.
    val next = AlertAudioState(audioEnabled.value, greenJingle.value, redJingle.value, carVoiceOn.value).setMaster(on)
    // The four states are updated from the same result, so the screen matches what is saved.
    audioEnabled.value = next.master
    greenJingle.value = next.green
    redJingle.value = next.red
    carVoiceOn.value = next.voice
    // This write stores the master flag and the two jingle flags.
    prefs.edit().putBoolean("audio_enabled", next.master).putBoolean("jingle_green", next.green).putBoolean("jingle_red", next.red).apply()
}

/** Saves the budget draft and its cost per km (cost_confirmed); returns whether it was saved. */
internal fun persistCriteria(
    prefs: SharedPreferences,
    costKm: MutableState<String>,
    minKm: MutableState<String>,
    minHour: MutableState<String>,
    target: MutableState<String>,
    languageChoice: MutableState<String>,
    notice: MutableState<String>,
    totals: CostBudgetTotals,
    encoded: String
): Boolean {
    // A NaN, infinite or negative cost stops the save before any write is made.
    val perKm = totals.costPerKm
    // commit writes synchronously, so the returned result reflects whether the write succeeded.
    val saved = perKm.isFinite() && perKm >= 0.0 && prefs.edit()
        .putString("driver_cost_budget", encoded)
        .putFloat("costKm", perKm.toFloat())
        .putBoolean("cost_confirmed", true)
        .commit()
    // The field shows the saved value with two decimals, as fieldText formats it.
    if (saved) costKm.value = fieldText(perKm)
    // On failure, the field keeps its previous text and only the notice changes.
    notice.value = if (saved) {
        localized(languageChoice, "Custo por km salvo: ", "Cost per km saved: ") + reais(currencyFormatterFor(languageChoice.value), perKm)
    } else {
        localized(languageChoice, "Não foi possível salvar o custo por km.", "Could not save the cost per km.")
    }
    // The caller uses this result to decide what happens after saving.
    return saved
}
