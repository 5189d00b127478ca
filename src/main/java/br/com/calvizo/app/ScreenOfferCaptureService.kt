/*
 * Runs a foreground service that finds ride offers on screen and publishes their numbers to shared
 * preferences for other components. It has two modes. In projection mode, an ImageReader on a
 * mirrored virtual display feeds frames to on-device ML Kit text recognition. In persistent mode,
 * accessibility text is polled every 400 ms, with an accessibility screenshot plus OCR as the
 * fallback. Heavy work runs on the worker HandlerThread, while every change to the published offer
 * is posted back to the main looper. The processing flag keeps a single read in flight, and a
 * CaptureSessionGate lease taken per read is rechecked at each thread hop so results from a
 * closed, hidden or resized session are dropped.
 */
package br.com.calvizo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Foreground service that reads ride offers on screen, from accessibility text or captured frames via local OCR, and publishes them through preferences. */
class ScreenOfferCaptureService : Service() {
    /**
     * Holds the action and extra keys used by starting intents, a Compose-observable running flag
     * that only this service writes, and the live instance used by invalidatePersistentFrame.
     */
    companion object {
        const val ACTION_START = "br.com.rydavo.app.START_CAPTURE"
        const val ACTION_PERSISTENT_START = "br.com.rydavo.app.START_PERSISTENT_READING"
        const val ACTION_STOP = "br.com.rydavo.app.STOP_CAPTURE"
        const val ACTION_REVIEW = "br.com.rydavo.app.REVIEW_CAPTURE"
        const val EXTRA_RESULT_CODE = "projection_result_code"
        const val EXTRA_RESULT_DATA = "projection_result_data"
        /**
         * Backed by Compose state so UI reading it recomposes. It becomes true only after
         * startForeground succeeds. It is reset to false in onCreate, endSession and onDestroy.
         */
        var sessionRunning by mutableStateOf(false)
            private set
        /**
         * Set in onCreate. onDestroy clears it only if it still points to the same instance, so an
         * older instance's teardown cannot unset a newer one.
         */
        private var currentInstance: ScreenOfferCaptureService? = null

        /**
         * Safe to call from any thread because the work is posted to the main looper, where offer
         * state is changed. It does nothing when no instance exists, outside persistent mode, or
         * while stopping. Otherwise it drops the shown offer while the gate is marked not visible,
         * then marks the gate visible again.
         */
        fun invalidatePersistentFrame() {
            val service = currentInstance ?: return
            service.main.post {
                if (service.persistentMode && !service.stopping) {
                    service.captureGate.setVisible(false)
                    service.withdrawCurrentOffer()
                    service.captureGate.setVisible(true)
                }
            }
        }
        const val EXTRA_PICKUP_KM = "capture_pickup_km"
        const val EXTRA_PICKUP_MIN = "capture_pickup_min"
        const val EXTRA_RIDE_KM = "capture_ride_km"
        const val EXTRA_RIDE_MIN = "capture_ride_min"
        const val EXTRA_FARE = "capture_fare"
    }

    /**
     * Channel id used both at creation and when the language listener rebuilds the channel with a
     * new name.
     */
    private val channel = "rydavo_capture"
    private val notificationManager by lazy { getSystemService(NotificationManager::class.java) }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Background thread for origin polling, frame inspection, OCR result handling and JPG saving.
     * It is started in onCreate and quit by the last task onDestroy posts to it.
     */
    private val worker = HandlerThread("rydavo-screen-ocr")
    /**
     * Runs the subscription refresh off the main thread. The thread is a daemon so it never keeps
     * the process alive, and the executor is shut down in onDestroy.
     */
    private val billingWorker = Executors.newSingleThreadExecutor { task -> Thread(task, "rydavo-access-check").apply { isDaemon = true } }
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val captureGate = CaptureSessionGate()
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    /**
     * Lazy so the handler is first built after worker.start() in onCreate, because a HandlerThread
     * has no looper before it starts.
     */
    private val workerHandler by lazy { Handler(worker.looper) }
    private lateinit var originMonitor: UsageOriginMonitor
    /**
     * Last origin seen by pollOrigin, compared by epoch and status to detect an origin change.
     */
    private var workerOrigin = OfferOrigin(OriginStatus.UNKNOWN)
    /**
     * Volatile because it is written on the worker by pollOrigin and read on the main thread by
     * the origin gate checks and recordReadStatus.
     */
    @Volatile private var latestOrigin = OfferOrigin(OriginStatus.UNKNOWN)
    private val tracker = LiveOfferTracker()
    private val occlusionHold = OfferOcclusionHold()
    private val prefs by lazy { getSharedPreferences("rydavo", MODE_PRIVATE) }
    /**
     * Fingerprint of the offer currently published, or null when none is published. It is volatile
     * because the worker compares it when deciding whether to copy a frame for JPG saving.
     */
    @Volatile private var displayedFingerprint: String? = null
    private var displayedOffer: ExtractedOffer? = null
    private var displayedWindow: ReadingWindowIdentity? = null
    /**
     * jpgWriting allows one save at a time. The attempt token and time limit retries of the same
     * token to one per 10 s. lastSavedJpgToken is restored from preferences in onCreate, so a
     * restarted service does not resave the same offer.
     */
    @Volatile private var jpgWriting = false
    @Volatile private var lastJpgAttemptToken = 0L
    @Volatile private var lastJpgAttemptAt = 0L
    @Volatile private var lastSavedJpgToken = 0L
    /**
     * Worker-only timestamp that limits projection frames to one per 350 ms.
     */
    private var lastFrameAt = 0L
    /**
     * Elapsed time of the last read that could see the card. The value 0 means no read yet, and
     * the watchdog skips its staleness check then.
     */
    @Volatile private var lastOcrCompletedAtElapsed = 0L
    /**
     * Last values written by recordReadStatus, kept so identical repeated statuses cause no
     * preference write.
     */
    private var lastReadStatus: String? = null
    private var lastSourceEvidence: String? = null
    private var lastReadDetail: String? = null
    /**
     * True while one frame or accessibility read is in flight. Every exit path of both pipelines
     * resets it; otherwise inspect and persistentTick would never start another read.
     */
    @Volatile private var processing = false
    /**
     * Set first in endSession and onDestroy. Loops check it to stop rescheduling, and callbacks
     * check it to drop late results.
     */
    @Volatile private var stopping = false
    /**
     * Selects accessibility-driven reading. Only ACTION_PERSISTENT_START sets it.
     */
    private var persistentMode = false
    /**
     * When ui_language changes during a session, the channel is recreated under the same id.
     * Creating a channel with an existing id updates its name, and the ongoing notification is
     * then reposted with new text.
     */
    private val languageListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "ui_language" && sessionRunning) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channel,
                    AppLanguage.text(this, "Leitura de tela RYDAVO", "RYDAVO screen reader"),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            // Same id as startForeground, so this replaces the notification already shown.
            notificationManager.notify(5002, ongoing())
        }
    }
    /**
     * Every five minutes while payment is required, refreshes the subscription on billingWorker
     * and then asks on the main thread whether capture is still allowed. A failing refresh is
     * swallowed by runCatching, so the decision rests on what allowsCapture reports afterwards.
     */
    private val billingRefresh = object : Runnable {
        override fun run() {
            if (stopping || !sessionRunning || !PaymentAccessGuard.required) return
            billingWorker.execute {
                runCatching { PaymentsClient(this@ScreenOfferCaptureService).subscription() }
                main.post { if (!stopping && !PaymentAccessGuard.allowsCapture()) endSession("SUBSCRIPTION_REQUIRED") }
            }
            // Reposts before the refresh finishes; only the early return at the top ends this
            // chain.
            main.postDelayed(this, 300_000L)
        }
    }

    /**
     * Skips the write when status, source and detail all equal the previous call. For example, two
     * READY calls with source accessibility_text write once.
     */
    private fun recordReadStatus(status: String, source: String? = null, detail: String? = null) {
        if (lastReadStatus == status && lastSourceEvidence == source && lastReadDetail == detail) return
        lastReadStatus = status
        lastSourceEvidence = source
        lastReadDetail = detail
        val editor = prefs.edit()
            .putString("capture_read_status", status)
            .putString("capture_source_evidence", source)
        // Card-level outcomes are also stored as the last card result, together with the provider,
        // but only while the origin is a supported app. Waiting, hidden and origin statuses never
        // overwrite that result.
        if (status in setOf("READY", "NO_CARD", "INCOMPLETE", "AMBIGUOUS", "INCONSISTENT", "OCR_ERROR") &&
            latestOrigin.status == OriginStatus.SUPPORTED
        ) {
            editor.putString("capture_last_card_status", status)
                .putString("capture_last_card_provider", latestOrigin.provider)
                .putString("capture_last_card_detail", detail)
        }
        editor.apply()
    }

    /**
     * Idempotent, because the stopping check makes a second call return at once. stopping is set
     * before anything else so worker callbacks drop their results. The gate is closed before the
     * offer is withdrawn, and the reason is saved before stopSelf triggers onDestroy.
     */
    private fun endSession(reason: String) {
        if (stopping) return
        stopping = true
        prefs.unregisterOnSharedPreferenceChangeListener(languageListener)
        sessionRunning = false
        captureGate.close()
        withdrawCurrentOffer()
        prefs.edit().putString("capture_stop_reason", reason).apply()
        stopSelf()
    }

    /**
     * Removes any pending refresh before posting, so repeated starts leave a single five-minute
     * chain.
     */
    private fun scheduleBillingCheck() {
        if (!PaymentAccessGuard.required) return
        main.removeCallbacks(billingRefresh)
        main.postDelayed(billingRefresh, 300_000L)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Clears preference state left by an earlier session: no active offer, no verified origin, no
     * stop reason and no last card result. Status then starts as WAITING. The worker is started
     * here, before anything touches workerHandler.
     */
    override fun onCreate() {
        super.onCreate()
        currentInstance = this
        // Restores the last saved JPG token so offers saved before a restart are not saved again.
        lastSavedJpgToken = prefs.getLong("offer_jpg_last_token", 0L)
        sessionRunning = false
        notificationManager.createNotificationChannel(NotificationChannel(channel, AppLanguage.text(this, "Leitura de tela RYDAVO", "RYDAVO screen reader"), NotificationManager.IMPORTANCE_LOW))
        prefs.registerOnSharedPreferenceChangeListener(languageListener)
        worker.start()
        originMonitor = UsageOriginMonitor(this)
        prefs.edit().putBoolean("auto_offer_active", false).putBoolean("auto_origin_verified", false)
            .remove("auto_offer_fingerprint").remove("capture_stop_reason")
            .remove("capture_last_card_status").remove("capture_last_card_provider").remove("capture_last_card_detail").apply()
        recordReadStatus("WAITING")
    }

    /**
     * The Stop action sends ACTION_STOP back to this service. A fixed request code with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds of this notification.
     */
    private fun ongoing(): Notification {
        val stop = PendingIntent.getService(this, 31, Intent(this, ScreenOfferCaptureService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, channel)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle(AppLanguage.text(this, "RYDAVO · leitura de tela ativa", "RYDAVO · screen reader active"))
            .setContentText(AppLanguage.text(this, "Leitura local; semáforo automático para ofertas reconhecidas", "Local reading; automatic traffic light for recognized offers"))
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, AppLanguage.text(this, "Parar leitura", "Stop reading"), stop).build())
            .build()
    }

    /**
     * ACTION_STOP always ends the session and turns reading off. Both start actions first need
     * capture allowance and reading consent. Persistent start then needs Android 11+, the
     * accessibility service, overlay and usage access and a valid display duration. Projection
     * start needs a successful projection result and builds the reader and virtual display. Every
     * path returns START_NOT_STICKY, so a killed service is not recreated with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Persisted so other components see reading as switched off by the user, not merely
            // stopped.
            prefs.edit().putBoolean("reading_enabled", false).apply()
            endSession("USER_STOPPED")
            return START_NOT_STICKY
        }
        if (intent?.action in listOf(ACTION_START, ACTION_PERSISTENT_START) && !PaymentAccessGuard.allowsCapture()) {
            endSession("SUBSCRIPTION_REQUIRED")
            return START_NOT_STICKY
        }
        if (intent?.action in listOf(ACTION_START, ACTION_PERSISTENT_START) && !ReadingDisclosure.canRead(this)) {
            endSession("READING_CONSENT_REQUIRED")
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_PERSISTENT_START) {
            // A second persistent start while a session is running is ignored rather than
            // restarting the session.
            if (sessionRunning) return START_NOT_STICKY
            // A null result from OfferDisplayDuration.millis for the saved seconds makes the start
            // invalid, like a missing permission or an Android version below 11.
            val invalid = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !OfferReadingAccessibilityService.isEnabled(this) ||
                !Settings.canDrawOverlays(this) || !UsageOriginMonitor.hasAccess(this) ||
                OfferDisplayDuration.millis(prefs.getLong(OfferDisplayDuration.PREF_SECONDS, 0L)) == null
            if (invalid) { endSession("CAPTURE_START_INVALID"); return START_NOT_STICKY }
            try {
                // Set before the tick is posted so its first run already sees persistent mode.
                persistentMode = true
                // On Android 14+ the foreground type is passed explicitly. This mode uses
                // special-use, while the projection path uses mediaProjection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    startForeground(5002, ongoing(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                else startForeground(5002, ongoing())
                sessionRunning = true
                scheduleBillingCheck()
                // The watchdog runs on the worker and the tick runs on the main thread. The tick
                // moves its own OCR and parsing work to the worker.
                workerHandler.post(originWatchdog)
                main.post(persistentTick)
            } catch (_: Exception) {
                endSession("CAPTURE_START_FAILED")
            }
            return START_NOT_STICKY
        }
        // Projection path only. It is ignored if a projection or any session already exists, or if
        // the action is not ACTION_START, which includes a null intent.
        if (projection != null || sessionRunning || intent?.action != ACTION_START) return START_NOT_STICKY
        val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0)
        // Android 13 added the typed getParcelableExtra; older releases use the deprecated untyped
        // form.
        val data = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(EXTRA_RESULT_DATA, Intent::class.java) else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(EXTRA_RESULT_DATA)
        if (resultCode != android.app.Activity.RESULT_OK || data == null || !Settings.canDrawOverlays(this) ||
            !UsageOriginMonitor.hasAccess(this) ||
            OfferDisplayDuration.millis(
                prefs.getLong(OfferDisplayDuration.PREF_SECONDS, 0L)
            ) == null
        ) {
            endSession("CAPTURE_START_INVALID")
            return START_NOT_STICKY
        }
        try {
            // The media-projection foreground service is started before getMediaProjection because
            // recent Android versions require it to be running when the projection is obtained.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(5002, ongoing(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            else startForeground(5002, ongoing())
            // A null projection throws, which lands in the catch below and ends the session as
            // CAPTURE_START_FAILED.
            projection = getSystemService(MediaProjectionManager::class.java).getMediaProjection(resultCode, data) ?: error("Sessão de captura indisponível")
            // Callbacks run on main. The callback is registered before createVirtualDisplay,
            // because recent Android versions refuse to create the display without one.
            projection!!.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() = endSession("PROJECTION_STOPPED")
                // When captured content is hidden, the gate is marked not visible, the offer is
                // dropped and CONTENT_HIDDEN is recorded.
                override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
                    if (stopping) return
                    captureGate.setVisible(isVisible)
                    if (!isVisible) { withdrawCurrentOffer(); recordReadStatus("CONTENT_HIDDEN") }
                }
                // Each resize takes a revision from the gate, drops the offer and rebuilds the
                // reader on the worker. A null revision means the gate declined, and nothing else
                // happens.
                override fun onCapturedContentResize(width: Int, height: Int) {
                    if (width <= 0 || height <= 0 || stopping) return
                    val revision = captureGate.beginResize() ?: return
                    withdrawCurrentOffer(); recordReadStatus("RESIZING")
                    workerHandler.post { resize(width, height, revision) }
                }
            }, main)
            // Maximum window metrics give the full display size on Android 11+; older versions
            // fall back to displayMetrics.
            val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds else null
            val width = bounds?.width() ?: resources.displayMetrics.widthPixels
            val height = bounds?.height() ?: resources.displayMetrics.heightPixels
            createReader(width, height)
            // AUTO_MIRROR mirrors the default display onto the reader's surface, and display
            // callbacks go to the worker handler.
            display = projection!!.createVirtualDisplay("RYDAVO OCR", width, height, resources.configuration.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader!!.surface, null, workerHandler)
            sessionRunning = true
            scheduleBillingCheck()
            workerHandler.post(originWatchdog)
            // framePoll retries reading the reader even when the image listener fired while a read
            // was already busy.
            workerHandler.post(framePoll)
        } catch (_: Exception) {
            endSession("CAPTURE_START_FAILED")
        }
        return START_NOT_STICKY
    }

    /**
     * Reports no offer to the tracker twice and then clears the published offer. Callers use it
     * whenever a read, origin or window change must remove the shown offer at once.
     */
    private fun withdrawCurrentOffer() {
        tracker.observe(null)
        tracker.observe(null)
        clearOffer()
    }

    /**
     * Keeps the shown offer only when the covered window is the same app window as the displayed
     * one and the occlusion hold accepts the obscuring for the displayed fingerprint now.
     * Otherwise the offer is withdrawn. Either way the status becomes CONTENT_HIDDEN.
     */
    private fun handleCoveredFrame(window: ReadingWindowIdentity?) {
        if (!ReadingWindowIdentity.isSameAppWindow(displayedWindow, window) ||
            !occlusionHold.onObscured(displayedFingerprint, SystemClock.elapsedRealtime())) withdrawCurrentOffer()
        recordReadStatus("CONTENT_HIDDEN")
    }

    /**
     * Stores every poll in latestOrigin. Only a change of epoch or status posts to main, which
     * withdraws the offer, publishes the origin and records WAITING_OFFER or ORIGIN_ plus the
     * status name; for example, SUPPORTED to UNKNOWN gives ORIGIN_UNKNOWN. ACCESS_REQUIRED also
     * ends the session.
     */
    private fun pollOrigin(): OfferOrigin {
        val origin = originMonitor.poll().also { latestOrigin = it }
        if (origin.epoch != workerOrigin.epoch || origin.status != workerOrigin.status) {
            workerOrigin = origin
            main.post {
                if (stopping) return@post
                withdrawCurrentOffer()
                prefs.edit().putString("capture_origin_status", origin.status.name)
                    .putString("capture_origin_provider", origin.provider).apply()
                recordReadStatus(if (origin.status == OriginStatus.SUPPORTED) "WAITING_OFFER" else "ORIGIN_" + origin.status.name)
                if (origin.status == OriginStatus.ACCESS_REQUIRED) endSession("USAGE_ACCESS_REVOKED")
            }
        }
        return origin
    }

    /**
     * Runs on the worker every second until stopping. It ends the session if capture is no longer
     * allowed, polls the origin, and withdraws a published offer when no read has completed for
     * more than 5 s. Staleness is rechecked on main because a read may finish between the post and
     * its run. An offer the occlusion hold still keeps is not withdrawn.
     */
    private val originWatchdog = object : Runnable {
        override fun run() {
            if (stopping) return
            if (!PaymentAccessGuard.allowsCapture()) {
                main.post { endSession("SUBSCRIPTION_REQUIRED") }
                return
            }
            pollOrigin()
            val elapsed = SystemClock.elapsedRealtime()
            // For example, a last read at 10_000 ms and now 15_200 ms gives 5_200, which is over
            // 5000.
            if (lastOcrCompletedAtElapsed > 0L && elapsed - lastOcrCompletedAtElapsed > 5000) {
                main.post {
                    if (!stopping && prefs.getBoolean("auto_offer_active", false) &&
                        SystemClock.elapsedRealtime() - lastOcrCompletedAtElapsed > 5000 &&
                        !occlusionHold.isHolding(displayedFingerprint, SystemClock.elapsedRealtime())) {
                        withdrawCurrentOffer(); recordReadStatus("FRAME_STALE")
                    }
                }
            }
            if (!stopping) workerHandler.postDelayed(this, 1_000)
        }
    }

    /**
     * Two buffers let acquireLatestImage discard an older frame for a newer one. The listener runs
     * inspect on the worker.
     */
    private fun createReader(width: Int, height: Int) {
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).also {
            it.setOnImageAvailableListener({ reader -> inspect(reader) }, workerHandler)
        }
    }

    /**
     * Stale revisions are skipped so only the latest resize rebuilds. The surface is detached
     * first so the display stops drawing into the old reader. The old reader is closed, the
     * display resized and the new surface attached before the gate is told the revision is done.
     * Any failure ends the session on main.
     */
    private fun resize(width: Int, height: Int, revision: Long) {
        if (stopping || !captureGate.isCurrentResize(revision)) return
        try {
            val resized = display ?: error("Captura indisponível durante redimensionamento")
            resized.surface = null
            reader?.setOnImageAvailableListener(null, null)
            reader?.close(); reader = null
            createReader(width, height)
            resized.resize(width, height, resources.configuration.densityDpi)
            resized.surface = reader?.surface
            captureGate.completeResize(revision)
        } catch (_: Exception) {
            main.post { endSession("CAPTURE_RESIZE_FAILED") }
        }
    }

    /**
     * Together with the 350 ms check in inspect, this worker loop and the image listener read at
     * most one frame per interval.
     */
    private val framePoll = object : Runnable {
        override fun run() {
            if (stopping) return
            reader?.let { inspect(it) }
            workerHandler.postDelayed(this, 350)
        }
    }

    /**
     * Main-thread loop every 400 ms in persistent mode. It rechecks allowance, consent and
     * accessibility. If no read is in flight, it takes a lease, polls the origin on the worker,
     * reads accessibility text on main, parses it on the worker and judges it on main. No text, or
     * text that does not parse, falls back to a screenshot. With JPG auto-save on, text is skipped
     * so a screenshot is always taken.
     */
    private val persistentTick = object : Runnable {
        override fun run() {
            if (stopping || !persistentMode) return
            if (!PaymentAccessGuard.allowsCapture()) { endSession("SUBSCRIPTION_REQUIRED"); return }
            if (!ReadingDisclosure.canRead(this@ScreenOfferCaptureService)) { endSession("READING_CONSENT_REQUIRED"); return }
            if (!OfferReadingAccessibilityService.isEnabled(this@ScreenOfferCaptureService)) { endSession("ACCESSIBILITY_REVOKED"); return }
            if (!processing) {
                processing = true
                val lease = captureGate.acquire()
                // A null lease means the gate refuses reads now, so the tick tries again on its
                // next run.
                if (lease == null) { processing = false; main.postDelayed(this, 400); return }
                workerHandler.post {
                    val origin = pollOrigin()
                    // With an unsupported origin nothing is read this tick. Any change of origin
                    // was already posted by pollOrigin.
                    if (origin.status != OriginStatus.SUPPORTED) { processing = false; return@post }
                    // Start time of the latency that OfferOriginGate judges.
                    val started = SystemClock.elapsedRealtime()
                    main.post {
                        if (stopping || !captureGate.accepts(lease)) { processing = false; return@post }
                        val text = if (prefs.getBoolean("offer_jpg_auto_save", false)) null
                        else OfferReadingAccessibilityService.readOfferText()
                        if (text == null) { capturePersistentImage(lease, origin, started); return@post }
                        // post returns false once the worker's looper has quit. The task then
                        // never runs, so processing is cleared here.
                        if (!workerHandler.post {
                            val candidate = AccessibleOfferText.read(text)
                            pollOrigin()
                            main.post {
                                if (stopping || !captureGate.accepts(lease)) { processing = false; return@post }
                                if (candidate == null) { capturePersistentImage(lease, origin, started); return@post }
                                val latency = SystemClock.elapsedRealtime() - started
                                // The read is accepted only if its window is still current and the
                                // origin gate accepts the provider within the latency. A window
                                // that changed only in occlusion, while the origin is still
                                // accepted, is treated as covered rather than changed.
                                if (!OfferReadingAccessibilityService.isCurrent(text.window) ||
                                    !OfferOriginGate.accepts(origin, latestOrigin, candidate.provider, latency)) {
                                    if (OfferReadingAccessibilityService.hasOnlyOcclusionChange(text.window) &&
                                        OfferOriginGate.accepts(origin, latestOrigin, candidate.provider, latency)) {
                                        handleCoveredFrame(text.window)
                                    } else {
                                        withdrawCurrentOffer(); recordReadStatus("ORIGIN_CHANGED_OR_MISMATCH")
                                    }
                                } else {
                                    // Marks a fresh read so the watchdog does not call the offer
                                    // stale.
                                    lastOcrCompletedAtElapsed = SystemClock.elapsedRealtime()
                                    recordReadStatus("READY", "accessibility_text")
                                    observe(candidate, latestOrigin, text.window)
                                }
                                processing = false
                            }
                        }) processing = false
                    }
                }
            }
            // Rescheduled on every run, even while a read is still in flight.
            main.postDelayed(this, 400)
        }
    }

    /**
     * Requests an accessibility screenshot and runs OCR on it. The frame is rejected unless it
     * exists, has a window, comes from the same package as the origin before the read, and the
     * lease still holds. A throttled screenshot or an occlusion-only change on a still-accepted
     * origin keeps the offer with a status. Any other rejection withdraws the offer and records
     * the error, or ORIGIN_CHANGED_OR_MISMATCH when no error is given.
     */
    private fun capturePersistentImage(lease: CaptureFrameLease, before: OfferOrigin, started: Long) {
        if (stopping || !captureGate.accepts(lease)) { processing = false; return }
        OfferReadingAccessibilityService.captureFrame { bitmap, frameWindow, error ->
            if (bitmap == null || frameWindow == null || frameWindow.packageName != before.packageName ||
                stopping || !captureGate.accepts(lease)) {
                // Every rejection path recycles the bitmap here. The OCR path recycles it instead
                // in consumeRecognition's completion listener.
                bitmap?.recycle()
                processing = false
                if (!stopping) {
                    if (error == "SCREENSHOT_THROTTLED" && frameWindow != null && captureGate.accepts(lease) &&
                        ReadingDisclosure.canRead(this) && OfferReadingAccessibilityService.isCurrent(frameWindow) &&
                        OfferOriginGate.accepts(before, latestOrigin, before.provider ?: "",
                            SystemClock.elapsedRealtime() - started)) {
                        recordReadStatus("SCREENSHOT_THROTTLED"); return@captureFrame
                    }
                    if (error == "WINDOW_OCCLUSION_CHANGED" && frameWindow != null && captureGate.accepts(lease) &&
                        ReadingDisclosure.canRead(this) && OfferReadingAccessibilityService.isSameAppWindow(frameWindow) &&
                        OfferOriginGate.accepts(before, latestOrigin, before.provider ?: "",
                            SystemClock.elapsedRealtime() - started)) {
                        handleCoveredFrame(frameWindow); return@captureFrame
                    }
                    withdrawCurrentOffer(); recordReadStatus(error ?: "ORIGIN_CHANGED_OR_MISMATCH")
                }
                return@captureFrame
            }
            if (!workerHandler.post {
                // If process throws before returning a task, no completion listener exists, so the
                // bitmap is recycled here.
                val recognition = try { recognizer.process(InputImage.fromBitmap(bitmap, 0)) } catch (_: Exception) { null }
                if (recognition == null) { bitmap.recycle(); processing = false } else
                    consumeRecognition(recognition, bitmap, lease, before, started, frameWindow)
            }) { bitmap.recycle(); processing = false }
        }
    }

    /**
     * Projection-mode frame handler on the worker. It ignores any reader but the current one, so a
     * callback from a reader closed by a resize does nothing. Frames are limited to one per 350 ms
     * and one in flight. The image is closed on every path, and pixels are copied into a bitmap
     * before OCR so the reader buffer can be reused.
     */
    private fun inspect(source: ImageReader) {
        if (stopping || source != reader) return
        if (!PaymentAccessGuard.allowsCapture()) {
            main.post { endSession("SUBSCRIPTION_REQUIRED") }
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (processing || now - lastFrameAt < 350) return
        var image: Image? = null
        try { image = source.acquireLatestImage() } catch (_: Exception) { return }
        if (image == null) return
        // The lease is taken before origin polling so later checks compare against the same
        // session state.
        val lease = captureGate.acquire()
        if (stopping || lease == null) { image.close(); return }
        lastFrameAt = now
        val origin = pollOrigin()
        // Closing the image on every early return keeps the two-buffer reader from running out of
        // images.
        if (origin.status != OriginStatus.SUPPORTED || !captureGate.accepts(lease)) { image.close(); return }
        processing = true
        var padded: Bitmap? = null
        val bitmap = try {
            val plane = image.planes[0]
            // rowStride can exceed width times pixelStride, so the bitmap is made wide enough to
            // take the whole buffer. For example, width 1080, pixelStride 4 and rowStride 4352
            // give 1080 + (4352 - 4320) / 4 = 1088 pixels, and the copy is cropped back to 1080.
            val width = image.width + (plane.rowStride - plane.pixelStride * image.width) / plane.pixelStride
            val buffer = Bitmap.createBitmap(width, image.height, Bitmap.Config.ARGB_8888)
            padded = buffer
            buffer.copyPixelsFromBuffer(plane.buffer)
            // createBitmap may return the same object when no crop is needed, so the padded buffer
            // is recycled only when a new bitmap was made.
            Bitmap.createBitmap(buffer, 0, 0, image.width, image.height).also { if (it != buffer) buffer.recycle() }
        } catch (_: Exception) {
            padded?.recycle()
            null
        } finally {
            image.close()
        }
        // A failed conversion reports no offer to observe on main, if the lease still holds.
        if (bitmap == null) { processing = false; main.post { if (captureGate.accepts(lease)) observe(null) }; return }
        if (stopping || !captureGate.accepts(lease)) { bitmap.recycle(); processing = false; return }
        val recognition = try { recognizer.process(InputImage.fromBitmap(bitmap, 0)) } catch (_: Exception) { bitmap.recycle(); processing = false; main.post { if (captureGate.accepts(lease)) observe(null) }; return }
        consumeRecognition(recognition, bitmap, lease, origin, now)
    }

    /**
     * Turns an ML Kit result into an offer and publishes it on main. Lines without bounding boxes
     * are dropped. If the target window's capture plan disallows the card's vertical span, the
     * frame counts as hidden. Results are discarded when the lease, window or origin no longer
     * match. A frame copy goes to saveConfirmedJpg only for an offer that is both tracked and
     * published.
     */
    private fun consumeRecognition(
        recognition: Task<Text>,
        bitmap: Bitmap,
        lease: CaptureFrameLease,
        origin: OfferOrigin,
        started: Long,
        targetWindow: ReadingWindowIdentity? = null
    ) {
        // Runs on the worker thread, or inline when the worker no longer accepts tasks.
        val executor = Executor { task -> if (!workerHandler.post(task)) task.run() }
        // Success and completion run on the worker-backed executor. The failure listener has no
        // executor, so it runs on the Task default, the main thread.
        recognition
            .addOnSuccessListener(executor) { result ->
                if (stopping || !captureGate.accepts(lease)) { processing = false; return@addOnSuccessListener }
                val cardLines = result.textBlocks
                    .flatMap { it.lines }
                    .mapNotNull { line ->
                        line.boundingBox?.let {
                            OfferOcrLine(line.text, it.left, it.top, it.right, it.bottom)
                        }
                    }
                val card = OfferCardReader.read(cardLines)
                val cardHiddenByCapturedContent = targetWindow?.displayCapturePlan?.let {
                    !it.allowsOffer(card.cardTop, card.cardBottom)
                } == true
                // Precedence: a hidden card gives no offer; otherwise a parsed card offer is used;
                // otherwise, only for NO_CARD, a detection is built from the full OCR text. Other
                // statuses, such as INCOMPLETE, give null.
                val offer = if (cardHiddenByCapturedContent) null else card.offer ?: card.takeIf {
                    it.status == CardReadStatus.NO_CARD
                }?.let { LiveOfferDetection.fromOcr(result.text) }
                pollOrigin()
                val shouldSaveJpg = prefs.getBoolean("offer_jpg_auto_save", false)
                val token = offer?.fingerprint
                // Avoids copying a frame for the offer already displayed when its published token
                // is the one last saved as JPG.
                val duplicateConfirmedToken = token == displayedFingerprint &&
                    prefs.getLong("auto_offer_token", 0L) == lastSavedJpgToken
                // The copy is made on the worker because the completion listener recycles the
                // source bitmap before the main-thread block may run.
                val output = if (shouldSaveJpg && !jpgWriting && token != null && !duplicateConfirmedToken)
                    runCatching { bitmap.copy(Bitmap.Config.ARGB_8888, false) }.getOrNull() else null
                main.post {
                    if (stopping || !captureGate.accepts(lease)) {
                        output?.recycle()
                        processing = false
                        return@post
                    }
                    val latency = SystemClock.elapsedRealtime() - started
                    // && binds tighter than ||, so the window clause fails only for a target
                    // window that is no longer current, while the origin check applies to every
                    // frame. A latency over 3 s, such as 3_400 ms, is reported as FRAME_STALE.
                    if (targetWindow != null && !OfferReadingAccessibilityService.isCurrent(targetWindow) ||
                        !OfferOriginGate.accepts(origin, latestOrigin, offer?.provider ?: origin.provider ?: "", latency)) {
                        output?.recycle()
                        if (targetWindow != null &&
                            OfferReadingAccessibilityService.hasOnlyOcclusionChange(targetWindow) &&
                            ReadingDisclosure.canRead(this@ScreenOfferCaptureService) &&
                            OfferOriginGate.accepts(origin, latestOrigin, origin.provider ?: "", latency)) {
                            handleCoveredFrame(targetWindow)
                        } else {
                            withdrawCurrentOffer()
                            recordReadStatus(if (latency > OfferOriginGate.MAX_FRAME_AGE_MS) "FRAME_STALE" else "ORIGIN_CHANGED_OR_MISMATCH")
                        }
                        processing = false
                        return@post
                    }
                    // A hidden card does not count as a fresh read, so the watchdog can still age
                    // out the offer.
                    if (!cardHiddenByCapturedContent) lastOcrCompletedAtElapsed = SystemClock.elapsedRealtime()
                    // Status is CONTENT_HIDDEN if the card is hidden, READY if any offer was
                    // built, and otherwise the card reader's status name.
                    recordReadStatus(
                        if (cardHiddenByCapturedContent) "CONTENT_HIDDEN" else offer?.let { "READY" } ?: card.status.name,
                        card.sourceEvidence ?: offer?.let { "labeled_text" },
                        card.reason
                    )
                    prefs.edit().putLong("capture_last_ocr_ms", latency).apply()
                    if (cardHiddenByCapturedContent && targetWindow != null) handleCoveredFrame(targetWindow)
                    else observe(offer, latestOrigin, targetWindow)
                    // Saves only when the offer just observed is both the tracker's active one and
                    // the published one, and auto-save is still on.
                    val confirmed = output != null && offer != null &&
                        tracker.active?.fingerprint == offer.fingerprint && displayedFingerprint == offer.fingerprint &&
                        prefs.getBoolean("offer_jpg_auto_save", false)
                    if (confirmed) {
                        saveConfirmedJpg(output!!, offer!!.provider, tracker.presentationToken, lease, origin, started)
                    } else {
                        output?.recycle()
                    }
                    processing = false
                }
            }
            .addOnFailureListener {
                // Runs on main. The completion listener still recycles the bitmap.
                processing = false
                if (!stopping && captureGate.accepts(lease)) { recordReadStatus("OCR_ERROR"); observe(null) }
            }
            .addOnCompleteListener(executor) { bitmap.recycle() }
    }

    /**
     * Allows one write at a time, at most one attempt per token every 10 s, and never repeats the
     * last saved token. The save runs on the worker, rechecks session, consent, allowance, setting
     * and origin first, and also passes that check to OfferJpgStore.save. The bitmap is recycled
     * on every path.
     */
    private fun saveConfirmedJpg(
        bitmap: Bitmap,
        provider: String,
        token: Long,
        lease: CaptureFrameLease,
        origin: OfferOrigin,
        started: Long
    ) {
        // Non-positive tokens are never saved.
        if (jpgWriting || token <= 0L || token == lastSavedJpgToken) { bitmap.recycle(); return }
        val now = SystemClock.elapsedRealtime()
        // For example, an attempt for token 7 at 20_000 ms blocks token 7 until 30_000 ms.
        if (token == lastJpgAttemptToken && now - lastJpgAttemptAt < 10_000) {
            bitmap.recycle()
            return
        }
        lastJpgAttemptToken = token
        lastJpgAttemptAt = now
        jpgWriting = true
        if (!workerHandler.post {
            try {
                pollOrigin()
                val stillCurrent = {
                    !stopping && captureGate.accepts(lease) && ReadingDisclosure.canRead(this) &&
                        PaymentAccessGuard.allowsCapture() && prefs.getBoolean("offer_jpg_auto_save", false) &&
                        OfferOriginGate.accepts(origin, latestOrigin, provider,
                            SystemClock.elapsedRealtime() - started)
                }
                if (!stillCurrent()) return@post
                val uri = OfferJpgStore.save(this, bitmap, provider, stillCurrent)
                lastSavedJpgToken = token
                prefs.edit().putLong("offer_jpg_last_token", token).putString("offer_jpg_status", "SAVED")
                    .putString("offer_jpg_last_provider", provider)
                    .putString("offer_jpg_last_uri", uri.toString())
                    .putLong("offer_jpg_saved_count", prefs.getLong("offer_jpg_saved_count", 0L).let { if (it == Long.MAX_VALUE) it else it + 1L })
                    .putLong("offer_jpg_saved_at", System.currentTimeMillis()).apply()
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                // Any other failure is recorded as FAILED, and the finally block still frees the
                // bitmap and the write flag.
                prefs.edit().putString("offer_jpg_status", "FAILED").apply()
            } finally {
                bitmap.recycle()
                jpgWriting = false
            }
        }) { bitmap.recycle(); jpgWriting = false }
    }

    /**
     * Main-thread publisher. It ends the session if capture allowance or overlay permission is
     * gone, and rejects a candidate whose origin is missing, unsupported or of another provider. A
     * null from the tracker clears the offer, while a null candidate that still leaves a tracked
     * offer returns unchanged. For a shown offer it refreshes the window and occlusion hold, and
     * writes preferences only when the fingerprint or offer differs from what is published.
     */
    private fun observe(
        candidate: LiveOffer?,
        origin: OfferOrigin? = null,
        windowIdentity: ReadingWindowIdentity? = null
    ) {
        // Returns when the gate grants no lease; the lease is only a check here and is not kept.
        if (stopping || captureGate.acquire() == null) return
        if (!PaymentAccessGuard.allowsCapture()) {
            endSession("SUBSCRIPTION_REQUIRED")
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            endSession("OVERLAY_PERMISSION_REVOKED")
            return
        }
        if (candidate != null && (origin == null || origin.status != OriginStatus.SUPPORTED ||
                origin.provider != candidate.provider)) {
            withdrawCurrentOffer()
            recordReadStatus("ORIGIN_UNVERIFIED")
            return
        }
        val shown = tracker.observe(candidate)
        if (shown == null) {
            clearOffer()
            return
        }
        if (candidate == null) return
        displayedWindow = windowIdentity
        val durationMs = OfferDisplayDuration.millis(prefs.getLong(OfferDisplayDuration.PREF_SECONDS, 0L))
        if (durationMs != null) occlusionHold.presented(shown.fingerprint, durationMs, SystemClock.elapsedRealtime())
        else occlusionHold.withdrawn()
        // Same fingerprint and equal offer means preferences already hold it, so nothing is
        // rewritten.
        if (shown.fingerprint == displayedFingerprint && shown.offer == displayedOffer) return
        val offer = shown.offer
        val visibleToken = tracker.presentationToken
        // A fare that OfferAmount cannot turn into cents clears the offer with INVALID_AMOUNT.
        val fareCents = OfferAmount.cents(offer.fare) ?: run {
            recordReadStatus("INVALID_AMOUNT")
            clearOffer()
            return
        }
        // The fare goes back to currency units; for example, 1850 cents gives 18.5.
        val input = TripInput(
            fareCents / 100.0, offer.pickupKm, offer.rideKm, offer.pickupMin, offer.rideMin)
        val snapshot = OfferCalculationSnapshot(shown.provider, input, System.currentTimeMillis())

        // auto_offer_token holds the tracker's presentation token, which consumeRecognition
        // compares to lastSavedJpgToken to skip duplicate copies.
        val editor = prefs.edit()
            .putString("capture_last_offer", snapshot.encode())
            .putLong("auto_fare_cents", fareCents)
            .putFloat("auto_pickup_km", offer.pickupKm.toFloat())
            .putFloat("auto_pickup_min", offer.pickupMin.toFloat())
            .putFloat("auto_ride_km", offer.rideKm.toFloat())
            .putFloat("auto_ride_min", offer.rideMin.toFloat())
            .putString("auto_provider", shown.provider)
            .putString("auto_offer_fingerprint", shown.fingerprint)
            .putBoolean("auto_origin_verified", true)
            .putString("auto_origin_package", origin?.packageName)
            .putLong("auto_origin_epoch", origin?.epoch ?: 0L)
            .putLong("auto_offer_token", visibleToken)
            .putBoolean("auto_offer_active", true)
        // Optional passenger fields are removed when absent, so values from an earlier offer do
        // not linger.
        offer.passengerRating?.let { editor.putFloat("auto_passenger_rating", it.toFloat()) }
            ?: editor.remove("auto_passenger_rating")
        offer.passengerTrips?.let { editor.putInt("auto_passenger_trips", it) }
            ?: editor.remove("auto_passenger_trips")
        editor.apply()
        displayedFingerprint = shown.fingerprint
        displayedOffer = offer
    }

    /**
     * Always resets the occlusion hold and window. When nothing is published, it skips the
     * preference write so empty frames cause no writes.
     */
    private fun clearOffer() {
        occlusionHold.withdrawn()
        displayedWindow = null
        if (displayedFingerprint == null && !prefs.getBoolean("auto_offer_active", false) && !prefs.getBoolean("auto_origin_verified", false)) return
        displayedFingerprint = null
        displayedOffer = null
        prefs.edit().putBoolean("auto_offer_active", false).putBoolean("auto_origin_verified", false)
            .remove("auto_offer_fingerprint").remove("auto_origin_package").remove("auto_origin_epoch").apply()
    }

    /**
     * Sets the stop flag and removes listeners and loop callbacks first, then closes the gate,
     * clears status and offer, and stops the overlay service. Reader, display and projection are
     * released on the worker, the thread that uses them, and the worker quits after finishing
     * queued tasks. Each release is wrapped so one failure does not skip the rest.
     */
    override fun onDestroy() {
        stopping = true
        prefs.unregisterOnSharedPreferenceChangeListener(languageListener)
        sessionRunning = false
        if (currentInstance === this) currentInstance = null
        main.removeCallbacks(persistentTick)
        main.removeCallbacks(billingRefresh)
        billingWorker.shutdownNow()
        captureGate.close()
        workerHandler.removeCallbacks(originWatchdog)
        workerHandler.removeCallbacks(framePoll)
        recordReadStatus("STOPPED")
        tracker.reset()
        clearOffer()
        stopService(Intent(this, OfferOverlayService::class.java))
        workerHandler.post {
            val closingReader = reader; reader = null
            val closingDisplay = display; display = null
            val closingProjection = projection; projection = null
            runCatching { closingReader?.setOnImageAvailableListener(null, null) }
            // The surface is detached before release so the display no longer draws into the
            // reader being closed.
            runCatching { closingDisplay?.surface = null }
            runCatching { closingDisplay?.release() }
            runCatching { closingReader?.close() }
            runCatching { closingProjection?.stop() }
            runCatching { recognizer.close() }
            worker.quitSafely()
        }
        super.onDestroy()
    }
}
