/*
 * Draws the app's main scrollable screen as one Compose column whose body switches on the route
 * string held in page: home dashboard, daily report, history, ride analysis, overlay preview,
 * profile, plans, permissions, voice test and settings. The constructor receives the screen's
 * state holders, launchers and formatters from the caller, and invoke reads them during
 * composition so the screen redraws when they change. Buttons write back to the same MutableState
 * objects and to SharedPreferences, or hand them to helpers such as beginCompletion, enableOverlay
 * and stopCapture. Navigation is done only by assigning route strings to page. A notice banner
 * below every section stays visible until notice is cleared.
 */
package br.com.calvizo.app

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/** Main RYDAVO screen content; the shown section follows the page state. */
internal class MainActivityRydavoAppContent(
    private val pageBackground: Color,
    private val history: SnapshotStateList<TripResult>,
    private val prefs: android.content.SharedPreferences,
    private val result: TripResult?,
    private val activity: MainActivity,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val metrics: SnapshotStateList<String>,
    private val pending: SnapshotStateList<AcceptedRide>,
    private val captureSetupRequested: MutableState<Boolean>,
    private val page: MutableState<String>,
    private val languageChoice: MutableState<String>,
    private val currencyFormatter: NumberFormat,
    private val captureRunning: Boolean,
    private val captureScope: CoroutineScope,
    private val captureStatusText: String,
    private val billingCheckBusy: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val lastCardStatus: MutableState<String>,
    private val lastCardProvider: MutableState<String>,
    private val lastCardDetail: MutableState<String>,
    private val automaticResult: TripResult?,
    private val automaticSnapshot: OfferCalculationSnapshot?,
    private val automaticCostAvailable: Boolean,
    private val displayLocale: Locale,
    private val offerSource: MutableState<String>,
    private val isDemoSample: MutableState<Boolean>,
    private val minKm: MutableState<String>,
    private val minHour: MutableState<String>,
    private val costKm: MutableState<String>,
    private val target: MutableState<String>,
    private val fare: MutableState<String>,
    private val pickupKm: MutableState<String>,
    private val rideKm: MutableState<String>,
    private val pickupMin: MutableState<String>,
    private val rideMin: MutableState<String>,
    private val overlayDisplayEnabled: MutableState<Boolean>,
    private val overlayMode: MutableState<String>,
    private val audioEnabled: MutableState<Boolean>,
    private val greenJingle: MutableState<Boolean>,
    private val redJingle: MutableState<Boolean>,
    private val carVoiceOn: MutableState<Boolean>,
    private val overlayFontSize: MutableIntState,
    private val overlayFontStyle: MutableState<String>,
    private val overlayCardColor: MutableState<String>,
    private val transparency: MutableIntState,
    private val previewTestGrade: MutableState<String>,
    private val previewTestRun: MutableIntState,
    private val previewTestActive: MutableState<Boolean>,
    private val previewTestRequested: MutableIntState,
    private val displaySeconds: MutableState<String>,
    private val flashGreen: MutableState<Boolean>,
    private val flashYellow: MutableState<Boolean>,
    private val flashRed: MutableState<Boolean>,
    private val metricMenuSlot: MutableState<Int?>,
    private val jingleVolume: MutableIntState,
    private val ledgerWritable: MutableState<Boolean>,
    private val completingPendingId: MutableState<String?>,
    private val completionOperationId: MutableState<String>,
    private val completionSource: MutableState<TripResult?>,
    private val finalCostKm: MutableState<String>,
    private val finalFare: MutableState<String>,
    private val finalKm: MutableState<String>,
    private val finalMin: MutableState<String>,
    private val confirmCompletedTrip: MutableState<Boolean>,
    private val exportHistory: ManagedActivityResultLauncher<String, Uri?>,
    private val confirmClearHistory: MutableState<Boolean>,
    private val voiceOn: MutableState<Boolean>,
    private val tts: MutableState<TextToSpeech?>,
    private val showPrivacy: MutableState<Boolean>,
    private val themeChoice: MutableState<String>
) {
    // Reads the state's current value. When called during composition, that read subscribes the
    // caller to later language changes.
    private fun lang(state: MutableState<String>): String = state.value

    // Returns the English text only when the language value is exactly "en". Any other value
    // returns the Portuguese text, including "pt-BR", an empty string or an unknown code. For
    // example, "en-US" would still select Portuguese.
    private fun localized(language: MutableState<String>, pt: String, en: String): String = if (lang(language) == "en") en else pt

    // Operator form, so an instance is called like a composable function with the caller's
    // padding. It draws the whole page for the current route and then the shared notice banner.
    @Composable operator fun invoke(padding: PaddingValues) {
// Read once per composition and passed to child composables that take a plain String. Every
// localized call below reads languageChoice again itself.
val lang = lang(languageChoice)
// Modifier order matters here. The outer padding is applied before the background, so the
// background is drawn only inside the padded area. The scroll comes next, and the 16/12 dp padding
// is last, so that inner padding belongs to the scrolled content rather than to the viewport.
Column(
    Modifier
        .fillMaxSize()
        .padding(padding)
        .background(pageBackground)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp)
) {
    // Every route except "inicio" gets a header row with a Back button and the logo. The home page
    // draws its own greeting header instead.
    if (page.value != "inicio") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back goes from "configuracoes" to "perfil". From any other route, including "perfil"
            // itself, it goes to "inicio".
            TextButton(onClick = { page.value = if (page.value == "configuracoes") "perfil" else "inicio" }) { Text(localized(languageChoice, "Voltar", "Back")) }
            Spacer(Modifier.weight(1f))
            Image(painterResource(R.drawable.rydavo_logo_round), null, Modifier.size(30.dp).clip(CircleShape))
            Spacer(Modifier.width(6.dp))
            Text("RYDAVO", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.ExtraBold)
        }
    }
    // A route string that matches none of these branches falls through to the else placeholder. A
    // mistyped route therefore shows "Module in development" rather than failing.
    when (page.value) {
        "diario" -> {
            // Builds the day's summary from plain copies of the history and pending lists, using
            // today's date in the device's default time zone. The totals, rates and rows shown
            // below all come from this one summary.
            val summary = DailyReport.ofDay(history.toList(), pending.toList(), LocalDate.now(), ZoneId.systemDefault())
            Title(localized(languageChoice, "Relatório diário de corridas", "Daily ride report"))
            Text(
                LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) +
                    localized(languageChoice, " · Dados informados pelo motorista", " · Driver-reported data"),
                color = Muted,
                fontSize = 12.sp
            )
            // The day's totals and rates, then its gross-to-net breakdown.
            CardBox { DailyReportTotalsContent(summary, languageChoice, currencyFormatter)(this) }
            CardBox { DailyReportNetBreakdownContent(summary, currencyFormatter, languageChoice)(this) }
            Title(localized(languageChoice, "Corridas concluídas hoje", "Rides completed today"))
            // With no rows, this message appears and the forEach below draws nothing.
            if (summary.rows.isEmpty()) {
                Text(localized(languageChoice, "Nenhuma viagem concluída hoje.", "No rides completed today."), color = Muted)
            }
            // Each completed row shows only its fare, formatted with the shared currency
            // formatter.
            summary.rows.forEach { row ->
                CardBox { Text(reais(currencyFormatter, row.fare), fontWeight = FontWeight.ExtraBold) }
            }
            Title(localized(languageChoice, "Corridas aceitas aguardando conclusão", "Accepted rides awaiting completion"))
            if (pending.isEmpty()) {
                Text(localized(languageChoice, "Nenhuma oferta pendente.", "No pending offers."), color = Muted)
            }
            // Numbering is 1-based for display, so the first pending ride is labelled "Accepted
            // offer 1".
            pending.forEachIndexed { index, ride ->
                CardBox {
                    Text(localized(languageChoice, "Oferta aceita ${index + 1}", "Accepted offer ${index + 1}"), fontWeight = FontWeight.ExtraBold)
                    SolidButton(localized(languageChoice, "Registrar conclusão", "Record completion")) {
                        // Starts completion for this specific pending ride. The same helper is
                        // called from the history page with null, meaning a completion that is not
                        // linked to an accepted offer.
                        beginCompletion(
                            prefs,
                            ledgerWritable,
                            languageChoice,
                            notice,
                            pending,
                            completingPendingId,
                            completionOperationId,
                            completionSource,
                            costKm,
                            finalCostKm,
                            finalFare,
                            finalKm,
                            finalMin,
                            confirmCompletedTrip,
                            ride
                        )
                    }
                }
            }
            Text(
                localized(
                    languageChoice,
                    "Ofertas aceitas não são contabilizadas como ganhos. Quilômetros não são medidos por GPS nesta versão.",
                    "Accepted offers do not count as earnings. Distance is not measured by GPS in this version."
                ),
                color = Muted,
                fontSize = 11.sp
            )
        }
        "inicio" -> {
            // Home header: the logo, the greeting and a shortcut that sets the route to
            // "configuracoes".
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painterResource(R.drawable.rydavo_logo_round),
                    localized(languageChoice, "Símbolo RYDAVO", "RYDAVO symbol"),
                    Modifier.size(43.dp).clip(CircleShape)
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Title(localized(languageChoice, "Olá, motorista!", "Hello, driver!"))
                    Text(
                        localized(languageChoice, "Decisões inteligentes, corridas valiosas.", "Smart decisions, worthwhile rides."),
                        color = Muted,
                        fontSize = 12.sp
                    )
                }
                TextButton(onClick = { page.value = "configuracoes" }) { Text("Config.") }
            }
            // Today's date is taken once per composition. A trip counts only if completedAt is
            // non-null and its epoch milliseconds convert to today's date in the system zone. A
            // trip completed at 23:30 yesterday local time is excluded, even if that was only
            // minutes ago.
            val today = LocalDate.now()
            val completedTrips = history.filter { trip ->
                val completedAt = trip.completedAt
                completedAt != null && Instant.ofEpochMilli(completedAt).atZone(ZoneId.systemDefault()).toLocalDate() == today
            }
            // Earnings, distance and minutes are summed over the same filtered list, so the rates
            // below always describe the same set of trips.
            val amount = completedTrips.sumOf { it.fare }
            val totalKm = completedTrips.sumOf { it.totalKm }
            val totalMin = completedTrips.sumOf { it.totalMin }
            Text(
                localized(
                    languageChoice,
                    "Hoje · " + today.format(DateTimeFormatter.ofPattern("dd 'de' MMM. 'de' yyyy", Locale.forLanguageTag("pt-BR"))),
                    "Today · " + today.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US))
                ),
                color = Muted,
                fontSize = 12.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                KPI(
                    localized(languageChoice, "Ganhos", "Earnings"),
                    reais(currencyFormatter, amount),
                    Modifier.weight(1f)
                )
                // Shows a dash instead of dividing when no kilometres are recorded today. Example:
                // 60 in fares over 20 km displays 3 per km.
                KPI(
                    localized(languageChoice, "R$/km", "BRL/km"),
                    if (totalKm > 0) reais(currencyFormatter, amount / totalKm) else "—",
                    Modifier.weight(1f)
                )
                // Scales a per-minute rate to per hour. Example: 60 in fares over 90 minutes gives
                // 60 / 90 × 60 = 40 per hour. With zero minutes it shows a dash.
                KPI(
                    localized(languageChoice, "R$/hora", "BRL/hour"),
                    if (totalMin > 0) reais(currencyFormatter, amount / totalMin * 60) else "—",
                    Modifier.weight(1f)
                )
                // The count of today's completed trips only, not of every history entry.
                KPI(
                    localized(languageChoice, "Concluídas", "Completed"),
                    "${completedTrips.size}",
                    Modifier.weight(1f)
                )
            }
            // The capture card shows the status text supplied by the caller, plus a single button
            // whose label and action depend on captureRunning.
            CardBox {
                Text(captureStatusText, color = Muted, fontSize = 12.sp)
                SolidButton(
                    if (captureRunning) localized(languageChoice, "Parar leitura", "Stop reading")
                    else localized(languageChoice, "Iniciar leitura", "Start reading")
                ) {
                    // Stopping calls stopCapture directly. Starting only raises
                    // captureSetupRequested and does not begin capture here.
                    if (captureRunning) stopCapture(prefs, activity, captureSetupRequested) else captureSetupRequested.value = true
                }
            }
            Title(localized(languageChoice, "Acesso rápido", "Quick access"))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Each pair maps a route string to a button label. Tapping a button assigns that
                // route to page.
                listOf(
                    "analise" to localized(languageChoice, "Analisar", "Analyze"),
                    "diario" to localized(languageChoice, "Relatório", "Report"),
                    "historico" to localized(languageChoice, "Histórico", "History"),
                    "configuracoes" to localized(languageChoice, "Config.", "Settings")
                ).forEach { (route, label) ->
                    OutlinedButton(
                        onClick = { page.value = route },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(3.dp)
                    ) {
                        // With four equally weighted buttons in one row, labels are limited to one
                        // line and end with an ellipsis when they do not fit.
                        Text(
                            label,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
        "overlay" -> {
            Title(localized(languageChoice, "Semáforo sobreposto", "Traffic light overlay"))
            Text(
                localized(
                    languageChoice,
                    "O card poderá aparecer sobre outros aplicativos com autorização de sobreposição Android.",
                    "The card can appear over other apps with Android overlay permission."
                ),
                color = Muted
            )
            // Passes the current result and every criteria and trip-input state to enableOverlay,
            // which decides how to start the overlay from them.
            SolidButton(localized(languageChoice, "Ativar overlay", "Enable overlay")) {
                enableOverlay(
                    result,
                    activity,
                    notificationPermission,
                    offerSource,
                    isDemoSample,
                    languageChoice,
                    notice,
                    prefs,
                    minKm,
                    minHour,
                    costKm,
                    target,
                    fare,
                    pickupKm,
                    rideKm,
                    pickupMin,
                    rideMin
                )
            }
            // Disabling stops OfferOverlayService directly through stopService. It does not touch
            // any stored preference.
            OutlinedButton(onClick = {
                activity.stopService(Intent(activity, OfferOverlayService::class.java))
            }) { Text(localized(languageChoice, "Desativar overlay", "Disable overlay")) }
        }
        "perfil" -> {
            Title(localized(languageChoice, "Meu perfil", "My profile"))
            // The version label is a literal string in this screen.
            Text("RYDAVO · 0.22.1-teste", color = Muted, fontSize = 12.sp)
            Text(localized(languageChoice, "Preferências armazenadas apenas neste dispositivo.", "Preferences are stored only on this device."), color = Muted, fontSize = 12.sp)
            TextButton(onClick = { showPrivacy.value = true }) { Text(localized(languageChoice, "Privacidade", "Privacy")) }
            CardBox {
                Text(localized(languageChoice, "Critérios da oferta", "Offer criteria"), fontWeight = FontWeight.ExtraBold)
                Text(
                    "R$/km ${minKm.value} · R$/h ${minHour.value} · ${localized(languageChoice, "meta", "target")} ${target.value}",
                    color = Muted,
                    fontSize = 12.sp
                )
            }
            // The editor reports the new totals and an encoded form of them. persistCriteria
            // receives these together with the criteria states, so it can update costKm and the
            // thresholds and post a notice.
            CostBudgetEditor(lang) { totals, encoded ->
                persistCriteria(prefs, costKm, minKm, minHour, target, languageChoice, notice, totals, encoded)
            }
            // On the profile page this callback sets the route to "perfil", which it already is.
            // On the analysis page the same guide navigates here.
            CostGuide(lang) { page.value = "perfil" }
            OutlinedButton(onClick = { page.value = "configuracoes" }, modifier = Modifier.fillMaxWidth()) {
                Text(localized(languageChoice, "Configurações do app", "App settings"))
            }
            OutlinedButton(onClick = { page.value = "planos" }, modifier = Modifier.fillMaxWidth()) {
                Text(localized(languageChoice, "Planos e Assinaturas", "Plans and subscriptions"))
            }
            OutlinedButton(onClick = { page.value = "permissoes" }, modifier = Modifier.fillMaxWidth()) {
                Text(localized(languageChoice, "Permissões", "Permissions"))
            }
            HelpText(
                localized(
                    languageChoice,
                    "Limiar verde/amarelo/vermelho da base V14: provisório, ainda não homologado para RYDAVO.",
                    "The inherited V14 green/yellow/red thresholds are provisional and have not been validated for RYDAVO."
                ),
                Muted,
                12.sp
            )
        }
        "planos" -> {
            Title(localized(languageChoice, "Planos e Assinaturas", "Plans and subscriptions"))
            // Gives the plans screen one callback that stops capture and another that opens the
            // privacy view.
            PaymentPlans(activity, lang, {
                stopCapture(prefs, activity, captureSetupRequested)
            }, { showPrivacy.value = true })
        }
        "analise" -> {
            Title(localized(languageChoice, "Análise de corrida", "Ride analysis"))
            Text(localized(languageChoice, "Ofertas automáticas da Uber e da 99.", "Automatic offers from Uber and 99."), color = Muted, fontSize = 12.sp)
            CardBox {
                // While capture runs, a fixed waiting message replaces the caller's status text.
                Text(if (captureRunning) localized(languageChoice, "Aguardando próxima oferta Uber/99.", "Waiting for next Uber/99 offer.") else captureStatusText, color = Muted)
                // The provider/status line and the detail line appear only when their text is
                // non-empty, so an empty status hides the line even if a provider is set.
                if (lastCardStatus.value.isNotEmpty()) {
                    Text("${lastCardProvider.value} · ${lastCardStatus.value}", fontWeight = FontWeight.ExtraBold)
                }
                if (lastCardDetail.value.isNotEmpty()) {
                    Text(lastCardDetail.value, color = Muted, fontSize = 12.sp)
                }
            }
            CardBox {
                // Builds the offer content from the automatic result and snapshot, then calls its
                // invoke operator inside this card.
                with(RydavoAppOfferContent(automaticResult, automaticSnapshot, automaticCostAvailable, languageChoice, displayLocale, currencyFormatter, page)) { invoke() }
            }
            CardBox {
                // The property is copied to a local so that the null check and the TripReport call
                // use the same value.
                val automatic = automaticResult
                if (automatic != null) {
                    TripReport(
                        result = automatic,
                        formatter = currencyFormatter,
                        expenseAvailable = automaticCostAvailable,
                        screenshot = automaticSnapshot?.screenshot,
                        locale = displayLocale
                    )
                } else {
                    Text(localized(languageChoice, "Nenhuma oferta analisada ainda.", "No offer analyzed yet."), color = Muted)
                }
            }
            CostGuide(lang) { page.value = "perfil" }
        }
        "copiloto" -> {
            Title(localized(languageChoice, "Copiloto por voz", "Voice copilot"))
            CardBox { Text(localized(languageChoice, "Avisos de voz curtos; não substitui a interface do aplicativo de viagem.", "Short voice notices; does not replace the ride app interface."), color = Muted) }
            // Enabled only when general audio and voice are both on and a result exists. The click
            // still null-checks both the result and the TTS engine, so nothing is spoken if the
            // engine has not been created.
            SolidButton(localized(languageChoice, "Testar aviso de voz", "Test voice notice"), enabled = audioEnabled.value && voiceOn.value && result != null) {
                result?.let { safeTrip -> tts.value?.let { engine ->
                    engine.setLanguage(displayLocaleFor(languageChoice.value))
                    engine.speak(CarVoiceRules.sentence(safeTrip.grade, safeTrip.perKm, languageChoice.value), TextToSpeech.QUEUE_FLUSH, null, "test_voice")
                } }
            }
        }
        "permissoes" -> {
            Title(localized(languageChoice, "Permissões essenciais", "Essential permissions"))
            // Each entry pairs a Portuguese and an English text. Only the one chosen by localized
            // is shown, each in its own card.
            for ((pt, en) in listOf(
                "Sobreposição: exibir card flutuante" to "Overlay: display the floating card",
                "Acesso de uso: conferir o aplicativo ativo durante a sessão, com autorização Android" to "Usage access: verify the active app during the session, with Android permission",
                "Leitura: Acessibilidade autorizada nas configurações do Android 11 ou superior. Android 8–10 exige captura autorizada por sessão." to "Reading: Accessibility enabled in Android 11 or later settings. Android 8–10 requires screen capture permission each session.",
                "Localização: não utilizada neste MVP" to "Location: not used in this MVP")) {
                val item = localized(languageChoice, pt, en)
                CardBox { Text(item) }
            }
            SolidButton(localized(languageChoice, "Abrir configurações de sobreposição", "Open overlay settings")) {
                // Opens Android's overlay-permission screen for this app, addressed by a
                // "package:" URI built from the activity's package name.
                activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")))
            }
            Text(localized(languageChoice, "O serviço lê ofertas Uber/99 localmente. Não toca em botões nem aceita corridas automaticamente.", "The service reads Uber/99 offers locally. It does not tap buttons or accept rides automatically."), color = Muted, fontSize = 11.sp)
        }
        "modelos" -> {
            Title(localized(languageChoice, "Semáforos", "Traffic lights"))
            // The toggle updates the state and writes "overlay_display_enabled" with apply, which
            // saves asynchronously.
            OverlayDisplayControl(
                overlayDisplayEnabled.value,
                lang,
                onChange = {
                    overlayDisplayEnabled.value = it
                    prefs.edit().putBoolean("overlay_display_enabled", it).apply()
                }
            )
            Text(localized(languageChoice, "Exemplo · dados ilustrativos", "Example · sample values"), color = Muted, fontSize = 12.sp)
            // remember keeps this sample result across recompositions. Only its grade is replaced
            // below, with previewTestGrade.
            val preview = remember { TripResult(28.5, 18.2, 32.0, 1.565934065934066, 53.4375, 0.890625, 18.2, 10.3, "BOA") }
            // Rebuild the preview view whenever any visible setting changes.
            key(
                overlayMode.value,
                metrics.toList(),
                audioEnabled.value,
                greenJingle.value,
                redJingle.value,
                carVoiceOn.value,
                overlayFontSize.intValue,
                overlayFontStyle.value,
                overlayCardColor.value,
                transparency.intValue,
                lang,
                previewTestGrade.value,
                previewTestRun.intValue,
                previewTestActive.value
            ) {
                // The AndroidView factory runs only when the surrounding key group is (re)created,
                // and there is no update block. Changes to the card's settings therefore reach the
                // view only because they appear among the key values above. The audio callback
                // toggles all alert audio to the inverse of the current combined AlertAudioState.
                AndroidView({ viewContext ->
                    val rendered = RydavoOverlayCard(
                        viewContext,
                        preview.copy(grade = previewTestGrade.value),
                        overlayMode.value,
                        metrics.toList(),
                        languageChoice.value,
                        AlertAudioState(audioEnabled.value, greenJingle.value, redJingle.value, carVoiceOn.value).enabled,
                        overlayFontSize.intValue,
                        DisplayPreferences.panelAlpha(transparency.intValue),
                        fontStyle = overlayFontStyle.value,
                        cardColor = overlayCardColor.value,
                        onAudio = {
                            setAlertAudio(
                                prefs,
                                audioEnabled,
                                greenJingle,
                                redJingle,
                                carVoiceOn,
                                !AlertAudioState(audioEnabled.value, greenJingle.value, redJingle.value, carVoiceOn.value).enabled
                            )
                        },
                        onClose = { page.value = "inicio" }
                    ).render()
                    // The blink loop is attached only while a preview test is active. A new test
                    // run changes previewTestRun, which rebuilds the view through the key.
                    if (previewTestActive.value) {
                        // The card may have no active lamp. In that case the ?. calls below skip
                        // every alpha change.
                        val lamp = rendered.activeLamp
                        val handler = Handler(Looper.getMainLooper())
                        // Set when the view is attached, so elapsed time counts from attachment
                        // rather than from creation.
                        var started = 0L
                        val tick = object : Runnable {
                            override fun run() {
                                // Alternates every 250 ms based on the parity of elapsed / 250.
                                // For example, 600 ms gives 2 (even), so full alpha, while 300 ms
                                // gives 1 (odd), so alpha 0.3.
                                val elapsed = SystemClock.uptimeMillis() - started
                                lamp?.alpha = if ((elapsed / 250L) % 2L == 0L) 1f else 0.3f
                                // The runnable reposts itself every 250 ms on the main looper
                                // until detach removes it.
                                handler.postDelayed(this, 250L)
                            }
                        }
                        // Ties the loop to the window lifecycle. Detaching cancels pending ticks
                        // and restores alpha to 1, so a removed view does not keep posting or stay
                        // dimmed.
                        rendered.root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                            override fun onViewAttachedToWindow(v: View) {
                                started = SystemClock.uptimeMillis()
                                handler.post(tick)
                            }

                            override fun onViewDetachedFromWindow(v: View) {
                                handler.removeCallbacks(tick)
                                lamp?.alpha = 1f
                            }
                        })
                    }
                    // The root view is what AndroidView displays.
                    rendered.root
                }, Modifier.fillMaxWidth())
            }
            // Each tap increments a counter rather than setting a flag, so every request is a new
            // value. The button is disabled while a test is active, so taps cannot stack.
            OutlinedButton(
                onClick = { previewTestRequested.intValue++ },
                enabled = !previewTestActive.value
            ) {
                Text(
                    if (previewTestActive.value) localized(languageChoice, "Testando…", "Testing…")
                    else localized(languageChoice, "Testar semáforo", "Test traffic light")
                )
            }
            // The hint reflects the general audio switch. With audio off, the test only lights the
            // lamps.
            Text(
                if (audioEnabled.value) {
                    localized(languageChoice, "Teste: duas piscadas por luz; jingles verde e vermelho.", "Test: two pulses per lamp; green and red jingles.")
                } else {
                    localized(languageChoice, "Som geral desligado. O teste acenderá somente as luzes.", "All audio is off. The test will only light the lamps.")
                },
                color = Muted,
                fontSize = 11.sp
            )
            HelpText(
                localized(
                    languageChoice,
                    "A prévia mostra o mesmo painel usado sobre os aplicativos, com dados ilustrativos. Não lê ofertas, registra viagens ou aprova limites comerciais.",
                    "This preview uses the floating-panel component with sample values; it does not read offers, record rides or approve financial thresholds."
                )
            )
            // The optional sections group overlay mode and duration, appearance, metric slots and
            // jingle settings. Each child receives prefs so it can save its own changes.
            OptionalSection(localized(languageChoice, "Modelo e tempo de exibição", "Model and display duration")) {
                OverlayOptionalSection(prefs, languageChoice, overlayMode, displaySeconds, notice)
            }
            OptionalSection(localized(languageChoice, "Visual, indicadores e luzes", "Appearance, metrics and lights")) {
                // Creates the settings object with the font, colour and flash states, then calls
                // its Content function.
                with(OverlayCardSettings(prefs, languageChoice, overlayFontSize, overlayFontStyle, overlayCardColor, flashGreen, flashYellow, flashRed)) { Content() }
                TransparencySettings(prefs, languageChoice, transparency)
                // Passes the currently open metric slot, if any, and a setter, so only one slot
                // menu is tracked at a time.
                OverlayMetricAssignmentControl(prefs, metrics, languageChoice, metricMenuSlot.value, { metricMenuSlot.value = it }, Modifier.fillMaxWidth())
            }
            OptionalSection(localized(languageChoice, "Sons do semáforo", "Traffic-light sounds")) {
                // Constructs the jingle settings and invokes them with this column scope.
                JingleSettingsCard(activity, prefs, languageChoice, greenJingle, jingleVolume, notice, audioEnabled, redJingle)(this)
            }
        }
        "historico" -> {
            Title(localized(languageChoice, "Histórico financeiro", "Financial history"))
            // These totals cover the entire history, not just today, unlike the home page figures.
            val totalFare = history.sumOf { it.fare }
            val totalEstimatedCost = history.sumOf { it.estimatedCost }
            CardBox {
                Text(localized(languageChoice, "Ganhos registrados", "Recorded earnings"), color = Muted, fontSize = 12.sp)
                Text(reais(currencyFormatter, totalFare), fontWeight = FontWeight.ExtraBold)
                Text(
                    localized(languageChoice, "Custo estimado: ", "Estimated cost: ") + reais(currencyFormatter, totalEstimatedCost),
                    color = Muted,
                    fontSize = 12.sp
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Launches the document creator with a suggested file name. Both buttons are
                // disabled while history is empty.
                OutlinedButton(onClick = { exportHistory.launch("RYDAVO_Historico.csv") }, modifier = Modifier.weight(1f), enabled = history.isNotEmpty()) { Text(localized(languageChoice, "Exportar", "Export")) }
                // Delete only raises the confirmation flag. Nothing is removed here.
                OutlinedButton(onClick = { confirmClearHistory.value = true }, modifier = Modifier.weight(1f), enabled = history.isNotEmpty()) { Text(localized(languageChoice, "Apagar", "Delete")) }
            }
            SolidButton(localized(languageChoice, "Abrir relatório diário", "Open daily report")) { page.value = "diario" }
            Text(localized(languageChoice, "Seus registros ficam neste aparelho até que você os exporte ou apague. Não são sincronizados com servidores.", "Records stay on this device until you export or delete them. They are not synced to servers."), color = Muted, fontSize = 11.sp)
            // Draws history in reverse order, so the list's last element appears first.
            history.asReversed().forEach { item ->
                CardBox { TripReport(item, currencyFormatter, expenseAvailable = true, showAnalysis = false) }
            }
            SolidButton(localized(languageChoice, "Registrar corrida concluída", "Record completed ride")) {
                // Passing null starts a completion that is not linked to a pending accepted ride.
                beginCompletion(
                    prefs,
                    ledgerWritable,
                    languageChoice,
                    notice,
                    pending,
                    completingPendingId,
                    completionOperationId,
                    completionSource,
                    costKm,
                    finalCostKm,
                    finalFare,
                    finalKm,
                    finalMin,
                    confirmCompletedTrip,
                    null
                )
            }
            if (history.isEmpty()) Text(localized(languageChoice, "Nenhuma corrida concluída registrada.", "No completed rides recorded yet."), color = Muted, fontSize = 12.sp)
        }
        "configuracoes" -> {
            Title(localized(languageChoice, "Configurações do app", "App settings"))
            // Settings start with the offer-image options, which receive only the language string.
            OfferJpgSettings(lang)
            CardBox { Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🔊", fontSize = 28.sp); Column(Modifier.weight(1f)) { Text(localized(languageChoice, "Sons e leitura do relatório", "Sounds and report reading"), fontWeight = FontWeight.ExtraBold); Text(localized(languageChoice, "Somente no seu aparelho, com volume controlado pelo Android.", "On your device only, controlled by Android volume."), color = Muted, fontSize = 12.sp) }
                // The master switch shows the combined AlertAudioState. Turning it off also stops
                // any speech in progress on the TTS engine.
                Switch(AlertAudioState(audioEnabled.value, greenJingle.value, redJingle.value, carVoiceOn.value).enabled, onCheckedChange = {
                    setAlertAudio(prefs, audioEnabled, greenJingle, redJingle, carVoiceOn, it)
                    if (!it) tts.value?.stop()
                })
            } }
            CardBox { Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🚗", fontSize = 28.sp); Column(Modifier.weight(1f)) { Text(localized(languageChoice, "Voz no carro", "Car voice"), fontWeight = FontWeight.ExtraBold) }
                // The car-voice switch updates its state and saves "car_voice_enabled"
                // independently of the master audio switch.
                Switch(carVoiceOn.value, onCheckedChange = { carVoiceOn.value = it; prefs.edit().putBoolean("car_voice_enabled", it).apply() })
            } }
            CardBox { Column {
                Row(verticalAlignment = Alignment.CenterVertically) { Text("🌐", fontSize = 28.sp); Column(Modifier.weight(1f)) { Text(localized(languageChoice, "Idioma", "Language"), fontWeight = FontWeight.ExtraBold); Text(localized(languageChoice, "Altera textos do app e do card; relatórios antigos são mantidos.", "Changes app and card text; older reports are kept."), color = Muted, fontSize = 12.sp) } }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button for the current language is disabled. The chosen code is saved as
                    // "ui_language". Only "en" switches texts to English through localized.
                    listOf("pt-BR" to "Português", "en" to "English").forEach { (code, label) ->
                        Button(onClick = { languageChoice.value = code; prefs.edit().putString("ui_language", code).apply() }, enabled = languageChoice.value != code, modifier = Modifier.weight(1f)) { Text(label) }
                    }
                }
            } }
            CardBox { Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🌙", fontSize = 28.sp); Column(Modifier.weight(1f)) { Text(localized(languageChoice, "Modo escuro", "Dark mode"), fontWeight = FontWeight.ExtraBold); Text(localized(languageChoice, "Aplica cores escuras ao app e ao card flutuante.", "Applies dark colors to the app and floating card."), color = Muted, fontSize = 12.sp) }
                // The switch is on only for the value "dark", and turning it off stores "light".
                Switch(themeChoice.value == "dark", onCheckedChange = {
                    themeChoice.value = if (it) "dark" else "light"
                    prefs.edit().putString("ui_theme", themeChoice.value).apply()
                })
            } }
        }
        else -> {
            // Fallback for any route not handled above.
            Title("RYDAVO")
            Text(localized(languageChoice, "Módulo em preparação.", "Module in development."))
        }
    }
    // The banner appears whenever notice has text, below whichever page is shown.
    if (notice.value.isNotEmpty()) {
        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFE6F8EE))) {
            Text(notice.value)
        }
        // Dismissing clears notice to an empty string, which hides the banner on the next
        // composition.
        TextButton(onClick = { notice.value = "" }) { Text(localized(languageChoice, "Fechar", "Dismiss")) }
    }
    // Leaves bottom space after the last element of the scrolled column.
    Spacer(Modifier.height(12.dp))
}
    }
}
