/*
 * Runs automatic offer reading end to end. The accessibility service supplies fake windows of text
 * nodes, usage events say which app is in front, the capture service reads the offer and publishes
 * it to preferences, and the overlay service draws and sounds the card. It also checks
 * UsageOriginMonitor's statuses, how the reader tells a covered window from a changed one,
 * screenshot errors, the node cap, and where OfferJpgStore saves a frame. The capture worker
 * thread and the main looper are advanced by hand, so assertions come after a settle that idles
 * both.
 */
package br.com.calvizo.app

import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.ToneGenerator
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.TextView
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PersistentReadingServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("rydavo", Context.MODE_PRIVATE)
    private val uber = "com.ubercab.driver"
    /**
     * Card lines in screen order: a fare of 30 with 1.5 + 8.5 km and 4 + 16 min.
     */
    private val offerCard = listOf("UberX", "R$ 30,00", "4 min (1,5 km)", "16 min (8,5 km)", "Aceitar")

    /**
     * Each node is marked visible to the user and tagged with its app's package.
     */
    private fun node(text: String?, bounds: Rect, app: String) = AccessibilityNodeInfo().apply {
        this.text = text; setBoundsInScreen(bounds); packageName = app; isVisibleToUser = true
    }

    /** A window (of the Uber driver app unless told) whose root holds one node per text, 40 px apart. */
    private fun window(id: Int, layer: Int, bounds: Rect, texts: List<String>, app: String = uber) = AccessibilityWindowInfo().also { window ->
        val root = node(null, bounds, app)
        // Child i has its top at 40 + 40i, so the lines stack down the window in list order.
        texts.forEachIndexed { i, text -> shadowOf(root).addChild(node(text, Rect(10, 40 + 40 * i, 200, 70 + 40 * i), app)) }
        // The window's id, layer and bounds are what the identity checks below change to tell
        // windows apart.
        shadowOf(window).apply { setId(id); setLayer(layer); setBoundsInScreen(bounds); setRoot(root) }
    }

    /**
     * onServiceConnected is called by reflection because setupService does not call it; the
     * companion calls below act on this connected reader.
     */
    private fun connectedReader(): OfferReadingAccessibilityService =
        Robolectric.setupService(OfferReadingAccessibilityService::class.java)
            .also { ReflectionHelpers.callInstanceMethod<Any>(it, "onServiceConnected") }

    /**
     * Adds a usage event one millisecond ago by default, and ACTIVITY_RESUMED marks the package as
     * the app in front.
     */
    private fun resumed(packageName: String, type: Int = UsageEvents.Event.ACTIVITY_RESUMED, at: Long = System.currentTimeMillis() - 1) =
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName).setClass("$packageName.Main")
                .setTimeStamp(at).setEventType(type).build())

    /**
     * Collects the text of every TextView in every window the overlay added, depth first.
     */
    private fun overlayTexts(): List<String> {
        val views = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        fun walk(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return views.flatMap { walk(it) }
    }

    @Test
    fun uberOfferOnScreenIsPublishedShownSoundedAndWithdrawnWhenItLeaves() {
        // The notice is accepted, criteria confirmed and the green jingle turned on, so one tone
        // is expected for a good offer.
        ReadingDisclosure.accept(app)
        prefs.edit().putLong(OfferDisplayDuration.PREF_SECONDS, 30L).putBoolean("criteria_confirmed", true)
            .putBoolean("jingle_green", true).commit()
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, OfferReadingAccessibilityService::class.java).flattenToString())
        // ML Kit is set up here because no app start runs in this test.
        MlKitContext.initializeIfNeeded(app)
        val reader = connectedReader()
        // Window 7, on layer 1 and 320 × 470 px, holds the offer card.
        shadowOf(reader).setWindows(listOf(window(7, 1, Rect(0, 0, 320, 470), offerCard)))
        // The driver app is made the resumed app so that the origin is supported.
        resumed(uber)
        val captureService = Robolectric.buildService(ScreenOfferCaptureService::class.java,
            Intent().setAction(ScreenOfferCaptureService.ACTION_PERSISTENT_START)).create().startCommand(0, 1)
        val capture = captureService.get()
        val overlay = Robolectric.buildService(OfferOverlayService::class.java,
            Intent().setAction(OfferOverlayService.ACTION_AUTO_SESSION)).create().startCommand(0, 1)
        // The capture service's worker HandlerThread is fetched by reflection so its looper can be
        // idled.
        val worker = shadowOf(ReflectionHelpers.getField<HandlerThread>(capture, "worker").looper)
        // Eight rounds, each idling the worker and then moving the main looper 400 ms, 3.2 s in
        // all, for the read, publish and redraw to finish.
        fun settle() = repeat(8) { worker.idle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) }

        settle()
        assertEquals("READY", prefs.getString("capture_read_status", null))
        assertTrue(prefs.getBoolean("auto_offer_active", false))
        // The fare of 30,00 is stored as 3000 cents.
        assertEquals(3000L, prefs.getLong("auto_fare_cents", 0L))
        assertEquals("Uber", prefs.getString("auto_provider", null))
        val card = overlayTexts()
        assertTrue(card.toString(), "CORRIDA BOA" in card)
        // R$ 90,00 per hour: 30 reais for 20 minutes.
        assertTrue(card.toString(), card.any { "90,00" in it })
        // Exactly one tone must play, the acknowledgement tone, for a good grade with the green
        // jingle on.
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK), ShadowToneGenerator.getPlayedTones().map { it.type() })

        // The same window now shows only a searching text; after settling, the offer is withdrawn
        // and the overlay has no text left.
        shadowOf(reader).setWindows(listOf(window(7, 1, Rect(0, 0, 320, 470), listOf("Procurando viagens"))))
        settle()
        assertFalse(prefs.getBoolean("auto_offer_active", true))
        assertTrue(overlayTexts().isEmpty())
        overlay.destroy(); captureService.destroy()
    }

    @Test
    fun usageMonitorNeedsAccessAndNamesTheSingleResumedSupportedApp() {
        // poll reads the current state each time, and the steps below add usage events one by one.
        val monitor = UsageOriginMonitor(app)
        val appOps = app.getSystemService(AppOpsManager::class.java)
        // MODE_IGNORED denies usage access, so poll reports ACCESS_REQUIRED.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertFalse(UsageOriginMonitor.hasAccess(app))
        assertEquals(OriginStatus.ACCESS_REQUIRED, monitor.poll().status)
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)

        // With access but no events yet, the origin is unknown.
        assertEquals(OriginStatus.UNKNOWN, monitor.poll().status)
        resumed(uber, at = System.currentTimeMillis() - 3)
        val supported = monitor.poll()
        assertEquals(OriginStatus.SUPPORTED, supported.status)
        assertEquals(uber to "Uber", supported.packageName to supported.provider)
        // A newer resumed launcher next to the driver app makes the front app ambiguous.
        resumed("com.example.launcher", at = System.currentTimeMillis() - 2)
        assertEquals(OriginStatus.AMBIGUOUS, monitor.poll().status)
        // Pausing the driver app leaves only the launcher resumed, which is unsupported, and the
        // epoch changes with the origin.
        resumed(uber, UsageEvents.Event.ACTIVITY_PAUSED, System.currentTimeMillis() - 1)
        val other = monitor.poll()
        assertEquals(OriginStatus.UNSUPPORTED, other.status)
        assertTrue(other.epoch != supported.epoch)
        // With the keyguard locked, poll reports LOCKED even though the usage events are the same.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertEquals(OriginStatus.LOCKED, monitor.poll().status)
    }

    @Test
    fun windowIdentitySeparatesCoveringFromMovingAndBoundsTheWalk() {
        val reader = connectedReader()
        val uberWindow = window(7, 1, Rect(0, 0, 320, 470), offerCard)
        shadowOf(reader).setWindows(listOf(uberWindow))
        // readOfferText returns the lines it read and the window they came from, and that window
        // is current while nothing changes.
        val read = OfferReadingAccessibilityService.readOfferText()!!
        assertEquals(offerCard, read.lines.map { it.text })
        assertTrue(OfferReadingAccessibilityService.isCurrent(read.window))

        // A window above the card (a notification) covers part of it: same app window, only occlusion.
        shadowOf(reader).setWindows(listOf(uberWindow, window(9, 2, Rect(0, 0, 320, 60), emptyList(), "com.android.systemui")))
        assertFalse(OfferReadingAccessibilityService.isCurrent(read.window))
        assertTrue(OfferReadingAccessibilityService.hasOnlyOcclusionChange(read.window))
        assertTrue(OfferReadingAccessibilityService.isSameAppWindow(read.window))

        // The same window resized is another window for the read.
        shadowOf(reader).setWindows(listOf(window(7, 1, Rect(0, 100, 320, 470), offerCard)))
        // Moving the top edge from 0 to 100 breaks window identity, so this is neither the same
        // window nor a mere occlusion.
        assertFalse(OfferReadingAccessibilityService.isSameAppWindow(read.window))
        assertFalse(OfferReadingAccessibilityService.hasOnlyOcclusionChange(read.window))

        var error: String? = null
        // A throttled screenshot gives the callback a null bitmap and the error
        // SCREENSHOT_THROTTLED; the callback runs only once the main looper is idled.
        shadowOf(reader).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT)
        OfferReadingAccessibilityService.captureFrame { bitmap, _, e -> assertNull(bitmap); error = e }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("SCREENSHOT_THROTTLED", error)

        // MAX_NODES text nodes plus the root go over the cap, so the read gives up and returns
        // null.
        shadowOf(reader).setWindows(listOf(window(7, 1, Rect(0, 0, 320, 470), List(AccessibleOfferText.MAX_NODES) { "x$it" })))
        assertNull(OfferReadingAccessibilityService.readOfferText())
    }

    @Test
    fun offerJpgIsPublishedInTheProviderFolderOnlyWhileTheOfferIsCurrent() {
        // The trailing lambda says whether the offer is still current, and returning true lets the
        // save finish.
        val frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val uri = OfferJpgStore.save(app, frame, "Uber") { true }
        app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use {
            // Each provider gets its own folder; a trailing slash is trimmed before comparing.
            assertTrue(it.moveToFirst()); assertEquals("Pictures/RYDAVO/Ofertas/Uber", it.getString(0).trimEnd('/'))
        }
        // 0xFF is the first byte of a JPEG's start marker, so JPEG data was written at the Uri.
        assertEquals(0xFF, app.contentResolver.openInputStream(uri)!!.use { it.read() })
        var checks = 0
        // The lambda is asked again during the save; it returns true the first time and false the
        // second, which cancels the save with CancellationException.
        assertThrows(CancellationException::class.java) { OfferJpgStore.save(app, frame, "99") { ++checks < 2 } }
    }
}
