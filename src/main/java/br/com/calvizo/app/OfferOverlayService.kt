/*
 * Runs a foreground service that draws a floating offer card over other apps and keeps it in step
 * with one shared preference file. The start intent picks manual or automatic mode. showOverlay
 * then reads trip values and criteria from preferences, evaluates them, renders the card into one
 * reused window, and fires jingle, lamp pulse and spoken alerts at most once per offer token.
 * Preference writes reach onSharedPreferenceChanged, which folds them into one posted re-render.
 * Main-looper runnables refresh the card every minute, withdraw automatic offers when their
 * display time runs out, and animate the lamp.
 */
package br.com.calvizo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

/**
 * Registers itself as a listener on its own preference file, so values written by other components
 * reach the overlay without any direct call into the service.
 */
class OfferOverlayService : Service(), SharedPreferences.OnSharedPreferenceChangeListener {
    private var wm: WindowManager? = null
    private var overlay: View? = null
    private var params: WindowManager.LayoutParams? = null
    /**
     * Channel id shared by onCreate, the language-change branch that re-creates the channel, and
     * ongoingNotification.
     */
    private val channelId = "rydavo_overlay"
    /**
     * Lazy because a property initializer runs in the constructor, before the service has a base
     * context that getSharedPreferences could use.
     */
    private val prefs by lazy { getSharedPreferences("rydavo", Context.MODE_PRIVATE) }
    /**
     * Every runnable and deferred re-render is posted here, so overlay views are created, updated
     * and removed on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val displayWindow = OfferDisplayWindow()
    /**
     * Only these keys and extraOfferFields lead to a re-render; other keys, such as the saved drag
     * position, are ignored by the listener.
     */
    private val relevantFields = setOf("fare", "pickupKm", "rideKm", "pickupMin", "rideMin", "minKm", "minHour", "costKm", "criteria_confirmed", "cost_confirmed", "offer_source", "offer_updated_at", "auto_offer_active", "auto_offer_token", "auto_fare", "auto_pickup_km", "auto_pickup_min", "auto_ride_km", "auto_ride_min", "overlay_metrics", "ui_language", "ui_theme", "jingle_green", "jingle_red", "overlay_transparency", "overlay_font_size", "overlay_font_style", "overlay_card_color", "overlay_flash_green", "overlay_flash_yellow", "overlay_flash_red", "jingle_volume", "car_voice_enabled", "audio_enabled", "overlay_mode", "overlay_display_enabled")
    private val localFormat: Locale = Locale.forLanguageTag("pt-BR")
    private val extraOfferFields = setOf("auto_fare_cents", "auto_passenger_rating", "auto_passenger_trips", "auto_origin_verified", "auto_origin_package", "auto_offer_fingerprint", OfferDisplayDuration.PREF_SECONDS)

    /**
     * autoMode is set only through initializeAlertMode; modeInitialized lets the first start
     * command set the mode even when it matches the default false.
     */
    private var autoMode = false
    private var modeInitialized = false
    /**
     * Fingerprint of the automatic offer on screen, which displayExpiryTick uses to ask the
     * display window how much time is left.
     */
    private var displayedKey: String? = null
    /**
     * True while a coalesced re-render is posted and not yet run.
     */
    private var updateScheduled = false
    private var compact = false
    /**
     * Each of these holds the highest offer token that has already produced that kind of alert; an
     * alert fires only for a larger token.
     */
    private var lastSoundOfferToken = 0L
    private var lastAnimatedOfferToken = 0L
    private var lastVoiceOfferToken = 0L
    private var voiceEngine: TextToSpeech? = null
    /**
     * Set from the TextToSpeech init callback; speech is attempted only after it turns true.
     */
    private var voiceReady = false

    /**
     * Polls at most once per second while an automatic offer is visible. A null result from
     * remainingMs stops polling. For example, 2500 ms left reposts after 1000, then 1000, then
     * 500, and the following call, at 0, withdraws the offer.
     */
    private val displayExpiryTick = object : Runnable {
        override fun run() {
            if (!autoMode || overlay == null) return
            val key = displayedKey ?: return
            val remaining = displayWindow.remainingMs(key, SystemClock.elapsedRealtime()) ?: return
            if (remaining <= 0L) withdrawAutomaticOffer() else handler.postDelayed(this, minOf(remaining, 1000L))
        }
    }

    // Periodically re-renders the overlay so stale offers are re-evaluated.
    private val freshnessTick = object : Runnable {
        override fun run() {
            // Losing the draw-over-apps permission ends the service, since the window can no
            // longer be shown.
            if (!Settings.canDrawOverlays(this@OfferOverlayService)) {
                stopSelf()
                return
            }
            // Reposts itself every 60 s even when no card is visible, so the loop ends only
            // through removeCallbacks or onDestroy.
            if (overlay != null) showOverlay()
            handler.postDelayed(this, 60_000L)
        }
    }

    /**
     * Automatic mode uses the capture token and manual mode uses the manual save time; a missing
     * key gives 0, which never exceeds a stored alert token.
     */
    private fun currentOfferToken(): Long = prefs.getLong(if (autoMode) "auto_offer_token" else "offer_updated_at", 0L)

    /**
     * Example: kind "sound" in automatic mode gives "last_sound_token_auto", so manual and
     * automatic alert progress are stored apart.
     */
    private fun alertKey(kind: String) = "last_" + kind + "_token_" + (if (autoMode) "auto" else "manual")

    /**
     * Persisting the token means a restarted service does not repeat an alert for the same offer.
     */
    private fun saveAlertToken(kind: String, token: Long) {
        prefs.edit().putLong(alertKey(kind), token).apply()
    }

    /**
     * Silences and removes the card but leaves the service and its timers, other than the expiry
     * tick, running, so a later offer can be shown again.
     */
    private fun withdrawAutomaticOffer() {
        handler.removeCallbacks(displayExpiryTick)
        voiceEngine?.stop()
        JinglePlayer.stop()
        removeOverlay()
    }

    /**
     * Repeated start commands in the same mode return early and keep the display window. A mode
     * switch clears it and the expiry tick, because fingerprints from the other mode no longer
     * apply.
     */
    private fun initializeAlertMode(automatic: Boolean) {
        if (modeInitialized && autoMode == automatic) return
        displayWindow.clear()
        displayedKey = null
        handler.removeCallbacks(displayExpiryTick)
        autoMode = automatic
        modeInitialized = true
        // In manual mode, the offer already saved when the session starts must not trigger alerts.
        val baseline = if (autoMode) 0L else currentOfferToken()
        // Example: in manual mode with offer_updated_at at 500 and a stored sound token of 300,
        // lastSoundOfferToken becomes 500, so the offer saved before the session stays silent. In
        // automatic mode the baseline is 0, so only stored tokens hold alerts back.
        lastSoundOfferToken = maxOf(baseline, prefs.getLong(alertKey("sound"), 0L))
        lastAnimatedOfferToken = maxOf(baseline, prefs.getLong(alertKey("pulse"), 0L))
        lastVoiceOfferToken = maxOf(baseline, prefs.getLong(alertKey("voice"), 0L))
    }

    /**
     * Builds the engine only once, and only when car voice is on. Initialization is asynchronous,
     * so voiceReady stays false until the callback reports success.
     */
    private fun prepareCarVoice() {
        if (voiceEngine != null || !prefs.getBoolean("car_voice_enabled", false)) return
        voiceReady = false
        voiceEngine = TextToSpeech(applicationContext) { status ->
            voiceReady = status == TextToSpeech.SUCCESS
            if (voiceReady) {
                voiceEngine?.setLanguage(displayLocaleFor(prefs.getString("ui_language", "pt") ?: "pt"))
                voiceEngine?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                // After a successful init, a re-render is posted to the main handler so an offer
                // that arrived while the engine was starting can still be spoken.
                handler.post {
                    if (overlay != null && prefs.getBoolean("car_voice_enabled", false) && Settings.canDrawOverlays(this)) {
                        showOverlay()
                    }
                }
            }
        }
    }

    /**
     * Speaks one sentence per offer token. The token is recorded only when speak returns SUCCESS,
     * so a failed attempt can be retried on the next render.
     */
    private fun maybeSpeakCarOffer(
        grade: String?,
        perKmProfit: Double?,
        fresh: Boolean,
        trustedSource: Boolean,
        currentToken: Long,
    ) {
        // Both the master audio switch and the car voice switch must be on; the master switch
        // defaults to on and voice defaults to off.
        if (!prefs.getBoolean("audio_enabled", true) || !prefs.getBoolean("car_voice_enabled", false)) return
        prepareCarVoice()
        if (!CarVoiceRules.shouldSpeakWhenReady(voiceReady, true, grade, fresh, trustedSource, currentToken, lastVoiceOfferToken, perKmProfit)) return
        if (grade == null) return
        val profit = perKmProfit ?: return
        val engine = voiceEngine ?: return
        val lang = prefs.getString("ui_language", "pt") ?: "pt"
        // The language is set again on every attempt, so a language change after initialization
        // takes effect.
        engine.setLanguage(displayLocaleFor(lang))
        val sentence = CarVoiceRules.sentence(grade, profit, lang)
        if (sentence.isBlank()) return
        // QUEUE_FLUSH drops any sentence still playing, so only the newest offer is heard; the
        // token in the utterance id tells the utterances apart.
        val result = engine.speak(sentence, TextToSpeech.QUEUE_FLUSH, null, "drivemax_car_$currentToken")
        if (result == TextToSpeech.SUCCESS) {
            lastVoiceOfferToken = currentToken
            saveAlertToken("voice", currentToken)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * The channel is created before any startForeground call, which needs it for the notification.
     */
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(channelId, AppLanguage.text(this, "Painel flutuante DRIVEMAX", "DRIVEMAX floating overlay"), NotificationManager.IMPORTANCE_LOW))
        prefs.registerOnSharedPreferenceChangeListener(this)
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        compact = prefs.getBoolean("overlay_compact", false)
        prepareCarVoice()
    }
    /**
     * A null intent or any action other than the two automatic ones starts manual mode.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Close action comes in here, clears reading_enabled and ends the
        // service without showing anything.
        if (intent?.action == ACTION_STOP) {
            prefs.edit().putBoolean("reading_enabled", false).apply()
            stopSelf()
            return START_NOT_STICKY
        }
        initializeAlertMode(intent?.action == ACTION_AUTO_SESSION || intent?.action == ACTION_AUTO_OFFER)
        // Automatic mode needs a valid display duration; when OfferDisplayDuration.millis yields
        // null, the session is not started.
        if (autoMode && OfferDisplayDuration.millis(prefs.getLong(OfferDisplayDuration.PREF_SECONDS, 0L)) == null) { stopSelf(); return START_NOT_STICKY }
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY }
        val notification = ongoingNotification()
        // API 34 and later require a foreground service type, so the special-use type is passed
        // there; id 3007 is also reposted when the language changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(3007, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE) else startForeground(3007, notification)
        showOverlay()
        // Removing first keeps repeated start commands from stacking several refresh loops.
        handler.removeCallbacks(freshnessTick)
        handler.postDelayed(freshnessTick, 60_000L)
        return START_NOT_STICKY
    }
    private fun ongoingNotification(): Notification {
        // The PendingIntent sends ACTION_STOP back to this service; FLAG_IMMUTABLE is set because
        // recent Android versions require a mutability flag.
        val stopIntent = PendingIntent.getService(this, 2, Intent(this, OfferOverlayService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The text depends on autoMode and the UI language, so the notification is rebuilt and
        // reposted when the language changes.
        return Notification.Builder(this, channelId)
            .setContentTitle(AppLanguage.text(this, "DRIVEMAX · painel ativo", "DRIVEMAX · overlay active"))
            .setContentText(
                if (autoMode) {
                    AppLanguage.text(this, "Sessão automática · aguardando ofertas reconhecidas", "Automatic session · waiting for recognized offers")
                } else {
                    AppLanguage.text(this, "Dados conferidos · use Fechar para desativar", "Reviewed data · use Close to turn off")
                }
            )
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, AppLanguage.text(this, "Fechar", "Close"), stopIntent).build())
            .build()
    }
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key, as sent when the file is cleared, matches neither set and is ignored.
        if (key !in relevantFields && key !in extraOfferFields) return
        if (key == "ui_language") {
            val notificationManager = getSystemService(NotificationManager::class.java)
            // Creating a channel again with the same id only updates its name to the new language.
            notificationManager.createNotificationChannel(NotificationChannel(channelId, AppLanguage.text(this, "Painel flutuante DRIVEMAX", "DRIVEMAX floating overlay"), NotificationManager.IMPORTANCE_LOW))
            notificationManager.notify(3007, ongoingNotification())
        }
        if (key == "overlay_display_enabled") {
            // The display switch is handled on its own and returns, skipping the audio and
            // coalescing steps below.
            if (prefs.getBoolean("overlay_display_enabled", true)) showOverlay() else withdrawAutomaticOffer()
            return
        }
        // In automatic mode an inactive or unverified offer removes the card at once, before any
        // audio or render handling other than the car voice switch, whose engine is shut down below.
        if (autoMode && key != "car_voice_enabled" && (!prefs.getBoolean("auto_offer_active", false) || !prefs.getBoolean("auto_origin_verified", false))) {
            withdrawAutomaticOffer()
            return
        }
        if (key == "audio_enabled" && !prefs.getBoolean("audio_enabled", true)) {
            voiceEngine?.stop()
            JinglePlayer.stop()
        }
        // Re-enabling audio must not announce an offer that arrived while it was muted.
        if (key == "audio_enabled" && prefs.getBoolean("audio_enabled", true)) {
            lastVoiceOfferToken = maxOf(lastVoiceOfferToken, currentOfferToken())
            saveAlertToken("voice", lastVoiceOfferToken)
        }
        // Toggling car voice also marks the current offer as announced. Turning it off shuts the
        // engine down and clears it, so prepareCarVoice creates a new one when it is turned back
        // on.
        if (key == "car_voice_enabled") {
            lastVoiceOfferToken = maxOf(lastVoiceOfferToken, currentOfferToken())
            saveAlertToken("voice", lastVoiceOfferToken)
            if (prefs.getBoolean("car_voice_enabled", false)) prepareCarVoice() else {
                voiceEngine?.stop()
                voiceEngine?.shutdown()
                voiceEngine = null
                voiceReady = false
            }
        }
        // Coalesce several preference writes into one re-render.
        if (updateScheduled) return
        updateScheduled = true
        // A zero delay still runs after the current message, so several apply() writes in one
        // batch produce one render.
        handler.postDelayed({
            updateScheduled = false
            // The permission is checked again because it can be revoked between the write and the
            // posted render.
            if (!Settings.canDrawOverlays(this)) { stopSelf(); return@postDelayed }
            // Manual mode re-renders only a visible card; automatic mode always renders, and
            // showOverlay withdraws it when no valid offer is present.
            if (autoMode || overlay != null) showOverlay()
        }, 0L)
    }
    /**
     * Truncates toward zero; for example, with density 2.75, dp(15) is 41 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun configuredTypeface(bold: Boolean = false): Typeface = if (bold || DisplayPreferences.fontStyle(prefs.getString("overlay_font_style", "semibold")) == "bold") {
        Typeface.DEFAULT_BOLD
    } else if (DisplayPreferences.fontStyle(prefs.getString("overlay_font_style", "semibold")) == "semibold") {
        Typeface.create("sans-serif-medium", Typeface.NORMAL)
    } else {
        Typeface.DEFAULT
    }
    private fun adjustedTextSize(base: Float): Float = (DisplayPreferences.fontSizeSp(prefs.getInt("overlay_font_size", 16)) * base / 16f).coerceIn(9f, 25f)
    private fun cardRgb(): Triple<Int, Int, Int> = when (DisplayPreferences.cardColor(prefs.getString("overlay_card_color", "charcoal"))) {
        "emerald" -> Triple(3, 69, 52)
        "mint" -> Triple(21, 79, 68)
        else -> Triple(9, 35, 30)
    }
    private fun text(s: String, size: Float, color: Int = Color.WHITE, bold: Boolean = false) = TextView(this).apply { text = s; textSize = adjustedTextSize(size); setTextColor(color); setPadding(dp(4),dp(4),dp(4),dp(4)); typeface = configuredTypeface(bold) }
    private fun coloredPanel(stroke: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(15).toFloat()
        val rgb = cardRgb()
        setColor(Color.argb(DisplayPreferences.panelAlpha(prefs.getInt("overlay_transparency", 0)), rgb.first, rgb.second, rgb.third))
        setStroke(dp(2), stroke)
    }
    private fun button(label: String, description: String, action: () -> Unit) = Button(this).apply { text = label; contentDescription = description; textSize = 16f; setTextColor(Color.WHITE); setBackgroundColor(Color.TRANSPARENT); setOnClickListener { action() } }
    /**
     * Values are stored as floats and widened to Double for the calculations; the key must have
     * been written as a Float.
     */
    private fun savedFloat(key: String, fallback: Float): Double = prefs.getFloat(key, fallback).toDouble()

    /**
     * Snapshot of the four audio switches; the card's sound button turns it into the next state
     * through toggle.
     */
    private fun alertAudio() = AlertAudioState(
        prefs.getBoolean("audio_enabled", true),
        prefs.getBoolean("jingle_green", false),
        prefs.getBoolean("jingle_red", false),
        prefs.getBoolean("car_voice_enabled", false),
    )

    /**
     * Time the current lamp pulse began, or null when no pulse runs; lampTick clears it when the
     * pulse ends.
     */
    private var pulseStartedAt: Long? = null
    private var pulseLamp: View? = null
    /**
     * Sets the lamp alpha every 50 ms for one second from pulseStartedAt. For example, at 1020 ms
     * elapsed it sets the alpha one last time and clears the start.
     */
    private val lampTick = object : Runnable {
        override fun run() {
            val start = pulseStartedAt ?: return
            val elapsed = SystemClock.elapsedRealtime() - start
            pulseLamp?.alpha = LampPulseSequence.alpha(elapsed)
            if (elapsed < LampPulseSequence.DURATION_MS) handler.postDelayed(this, 50) else pulseStartedAt = null
        }
    }

    private fun showOverlay() {
        // The display switch defaults to on; when it is off, no card is drawn in either mode.
        if (!prefs.getBoolean("overlay_display_enabled", true)) {
            withdrawAutomaticOffer()
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            stopSelf()
            return
        }
        if (autoMode && (!prefs.getBoolean("auto_offer_active", false) || !prefs.getBoolean("auto_origin_verified", false))) {
            withdrawAutomaticOffer()
            return
        }
        val durationMs = OfferDisplayDuration.millis(prefs.getLong(OfferDisplayDuration.PREF_SECONDS, 0L))
        // A blank fingerprint counts as missing, so an automatic offer without one is never shown.
        val offerKey = if (autoMode) prefs.getString("auto_offer_fingerprint", null)?.takeUnless { it.isBlank() } else null
        if (autoMode) {
            if (durationMs == null || offerKey == null) {
                withdrawAutomaticOffer()
                return
            }
            // A result of 0 means this fingerprint has already used up its display time, so later
            // re-renders do not bring an expired offer back.
            if (displayWindow.remainingMs(offerKey, SystemClock.elapsedRealtime()) == 0L) {
                withdrawAutomaticOffer()
                return
            }
        }
        // The cents value wins when present. For example, 1234 cents gives a fare of 12.34, which
        // avoids float rounding of the stored fare.
        val automaticFare = if (prefs.contains("auto_fare_cents")) prefs.getLong("auto_fare_cents", 0L) / 100.0 else savedFloat("auto_fare", 0f)
        val input = if (autoMode) {
            TripInput(automaticFare, savedFloat("auto_pickup_km", 0f), savedFloat("auto_ride_km", 0f), savedFloat("auto_pickup_min", 0f), savedFloat("auto_ride_min", 0f))
        } else {
            TripInput(savedFloat("fare", 0f), savedFloat("pickupKm", 0f), savedFloat("rideKm", 0f), savedFloat("pickupMin", 0f), savedFloat("rideMin", 0f))
        }
        // These defaults apply until the driver saves criteria.
        val criteria = DriverCriteria(savedFloat("minKm", 1.8f), savedFloat("minHour", 50f), savedFloat("costKm", 0.68f))
        val currentToken = currentOfferToken()
        val fresh = OfferFreshness.isFresh(currentToken)
        // In automatic mode the offer also counts only when the provider derived from the source
        // package equals the saved auto_provider.
        val trustedSource = if (autoMode) {
            prefs.getBoolean("auto_offer_active", false) && prefs.getBoolean("auto_origin_verified", false) &&
                OfferOrigin.providerForPackage(prefs.getString("auto_origin_package", null)) == prefs.getString("auto_provider", null)
        } else {
            OfferSafety.isRealSource(prefs.getString("offer_source", null))
        }
        val confirmed = prefs.getBoolean("criteria_confirmed", false)
        // Only fresh offers from an accepted source are evaluated. Otherwise the result is null:
        // manual mode still draws the card with no result, while automatic mode withdraws it.
        val calculated = if (fresh && trustedSource) TripCalculator.evaluate(input, criteria) else null
        if (autoMode && calculated == null) {
            withdrawAutomaticOffer()
            return
        }
        // Automatic offers are shown as pending until the driver has confirmed the criteria.
        val result = if (autoMode && !confirmed) calculated?.copy(grade = "PENDENTE") else calculated
        val lang = DisplayPreferences.language(prefs.getString("ui_language", "pt"))
        fun loc(pt: String, en: String) = if (lang == "en") en else pt
        val soundGreen = prefs.getBoolean("jingle_green", false)
        val soundRed = prefs.getBoolean("jingle_red", false)
        // Both alert decisions compare against the tokens before they are advanced further down,
        // so one render cannot alert twice.
        val playSound = DisplayPreferences.shouldJingle(result?.grade, fresh && trustedSource, currentToken, lastSoundOfferToken, soundGreen, soundRed)
        val shouldPulse = DisplayPreferences.shouldPulse(result?.grade, fresh, trustedSource, currentToken, lastAnimatedOfferToken, prefs.getBoolean("overlay_flash_green", false), prefs.getBoolean("overlay_flash_yellow", false), prefs.getBoolean("overlay_flash_red", false))
        val rendered = RydavoOverlayCard(
            this,
            result,
            RydavoOverlaySettings.mode(prefs.getString("overlay_mode", null)),
            RydavoOverlaySettings.metrics(prefs.getString("overlay_metrics", null)),
            lang,
            alertAudio().enabled,
            DisplayPreferences.fontSizeSp(prefs.getInt("overlay_font_size", 16)),
            DisplayPreferences.panelAlpha(prefs.getInt("overlay_transparency", 0)),
            !autoMode || confirmed || prefs.getBoolean("cost_confirmed", false),
            DisplayPreferences.fontStyle(prefs.getString("overlay_font_style", null)),
            DisplayPreferences.cardColor(prefs.getString("overlay_card_color", null)),
            if (autoMode && prefs.contains("auto_passenger_rating")) savedFloat("auto_passenger_rating", 0f) else null,
            if (autoMode && prefs.contains("auto_passenger_trips")) prefs.getInt("auto_passenger_trips", 0) else null,
            {
                // The sound button writes all three switches in one apply, which the listener
                // folds into one re-render.
                val next = alertAudio().toggle()
                prefs.edit()
                    .putBoolean("audio_enabled", next.master)
                    .putBoolean("jingle_green", next.green)
                    .putBoolean("jingle_red", next.red)
                    .apply()
                if (!next.master) voiceEngine?.stop()
            },
            {
                prefs.edit().putBoolean("reading_enabled", false).apply()
                stopSelf()
            },
        ).render()
        val root = rendered.root
        // Screen width minus 12 dp, capped at 420 dp and at least 200 dp. For example, 1080 px at
        // density 2 gives 1056, capped to 840 px.
        val widthPx = (resources.displayMetrics.widthPixels - dp(12)).coerceAtMost(dp(420)).coerceAtLeast(dp(200))
        // The o3 layout is measured at the final width. If it is taller than a third of the height
        // left after system bars and cutout, the service shows a toast and stops.
        if (RydavoOverlaySettings.mode(prefs.getString("overlay_mode", null)) == RydavoOverlaySettings.SIMPLE) {
            val availableHeightPx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
                val windowMetrics = windowManager.currentWindowMetrics
                val visibleInsets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                )
                windowMetrics.bounds.height() - visibleInsets.top - visibleInsets.bottom
            } else resources.displayMetrics.heightPixels
            root.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            )
            if (root.measuredHeight > availableHeightPx / 3) {
                Toast.makeText(
                    this,
                    AppLanguage.text(
                        this,
                        "Card simples não cabe com esta fonte. Ajuste em Semáforos.",
                        "Data-only card does not fit this font size. Adjust it in Traffic lights.",
                    ),
                    Toast.LENGTH_LONG,
                ).show()
                stopSelf()
                return
            }
        }
        val windowManager = wm ?: return
        // The host FrameLayout is reused, so a re-render swaps its children and updates the
        // existing window instead of adding a second one.
        val existing = overlay as? FrameLayout
        val host = existing ?: FrameLayout(this)
        val screenHeightPx = resources.displayMetrics.heightPixels
        val savedY = prefs.getInt("overlay_position_y", dp(15))
        // TYPE_APPLICATION_OVERLAY needs the draw permission checked above. FLAG_NOT_FOCUSABLE
        // leaves key input with the app underneath, and FLAG_SECURE keeps the card out of
        // screenshots and screen recordings.
        val windowParams = WindowManager.LayoutParams(widthPx, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_SECURE, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // The stored offset is clamped between 15 dp and the screen height minus 180 dp, never
            // below 15 dp. For example, with height 2400 px at density 2, y stays within 30 to
            // 2040 px.
            y = savedY.coerceIn(dp(15), (screenHeightPx - dp(180)).coerceAtLeast(dp(15)))
        }
        params = windowParams
        var startY = 0
        var touchY = 0f
        // Each drag moves the card by the raw finger delta from where it started, with the same
        // clamp. The position is saved only on release or cancel, so one drag gives one write.
        rendered.dragHandle.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startY = params?.y ?: 0; touchY = event.rawY; true }
                MotionEvent.ACTION_MOVE -> {
                    params?.let {
                        it.y = (startY + (event.rawY - touchY)).toInt().coerceIn(dp(15), (screenHeightPx - dp(180)).coerceAtLeast(dp(15)))
                        runCatching { windowManager.updateViewLayout(host, it) }
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { params?.let { prefs.edit().putInt("overlay_position_y", it.y).apply() }; true }
                else -> false
            }
        }
        try {
            // Restores the lamp of the card being replaced before its views are dropped.
            pulseLamp?.alpha = 1f
            host.removeAllViews()
            host.addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            if (existing == null) windowManager.addView(host, windowParams) else windowManager.updateViewLayout(host, windowParams)
            overlay = host
            if (autoMode) {
                // Both values are non-null here, because the automatic-mode checks above returned
                // otherwise; shown records the display and returns the time left.
                val remaining = displayWindow.shown(offerKey!!, durationMs!!, SystemClock.elapsedRealtime())
                displayedKey = offerKey
                if (remaining == 0L) {
                    withdrawAutomaticOffer()
                    return
                }
                handler.removeCallbacks(displayExpiryTick)
                handler.postDelayed(displayExpiryTick, minOf(remaining, 1000L))
            }
            val wantsSound = playSound && prefs.getBoolean("audio_enabled", true)
            val jingleStarted = if (wantsSound) JinglePlayer.play(this, result?.grade == "BOA", prefs.getInt("jingle_volume", 55)) else false
            // When a jingle started, speech waits 700 ms and is skipped if a newer offer token has
            // arrived in the meantime.
            if (!jingleStarted) maybeSpeakCarOffer(result?.grade, result?.perKm, fresh, trustedSource, currentToken)
            else {
                // Speak after the jingle, unless a newer offer has replaced this one meanwhile.
                handler.postDelayed({ if (overlay != null && currentOfferToken() == currentToken) maybeSpeakCarOffer(result?.grade, result?.perKm, fresh, trustedSource, currentToken) }, 700)
            }
            // The sound token advances only when sound was not wanted or the jingle really
            // started, and only for the three final grades. A failed jingle or a pending grade can
            // still sound later.
            if (currentToken > lastSoundOfferToken && (!wantsSound || jingleStarted) && result?.grade in setOf("BOA", "ATENÇÃO", "RUIM")) {
                lastSoundOfferToken = currentToken
                saveAlertToken("sound", currentToken)
            }
            // Pending grades do not use up the pulse either, so the lamp can still flash once the
            // criteria are confirmed.
            if (currentToken > lastAnimatedOfferToken && result?.grade in setOf("BOA", "ATENÇÃO", "RUIM")) {
                lastAnimatedOfferToken = currentToken
                saveAlertToken("pulse", currentToken)
            }
            pulseLamp = rendered.activeLamp
            if (shouldPulse && pulseLamp != null) pulseStartedAt = SystemClock.elapsedRealtime()
            handler.removeCallbacks(lampTick)
            // Runs the first frame at once; lampTick then reposts itself until the second has
            // passed.
            if (pulseStartedAt != null) lampTick.run()
        }
        catch (_: Exception) { stopSelf() }
    }
    /**
     * Every call in this class uses the default and resets the pulse; errors from removing a
     * window that is already detached are ignored.
     */
    private fun removeOverlay(resetPulse: Boolean = true) {
        if (resetPulse) {
            handler.removeCallbacks(lampTick)
            pulseStartedAt = null
        }
        pulseLamp?.alpha = 1f
        pulseLamp = null
        overlay?.let { try { wm?.removeView(it) } catch (_: Exception) {} }
        overlay = null
    }
    override fun onDestroy() {
        // Clearing all callbacks first stops any posted render or tick from drawing after the
        // service is gone.
        handler.removeCallbacksAndMessages(null)
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        voiceEngine?.stop(); voiceEngine?.shutdown(); voiceEngine = null; voiceReady = false
        JinglePlayer.stop()
        removeOverlay()
        // An automatic session also stops the screen capture service, so no offers are captured
        // without the overlay.
        if (autoMode) stopService(Intent(this, ScreenOfferCaptureService::class.java))
        super.onDestroy()
    }
    /**
     * Actions used in start intents: two select automatic mode, and the third is sent by the
     * notification's Close action.
     */
    companion object { const val ACTION_AUTO_OFFER = "br.com.rydavo.app.AUTO_OFFER"; const val ACTION_AUTO_SESSION = "br.com.rydavo.app.AUTO_SESSION"; const val ACTION_STOP = "br.com.rydavo.app.STOP_OVERLAY" }
}
