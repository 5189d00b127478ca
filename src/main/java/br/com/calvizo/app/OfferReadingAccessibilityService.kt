/*
 * Accessibility service that lets ScreenOfferCaptureService read the supported ride app's window in
 * persistent mode. The companion answers on the main thread for the connected instance: the
 * window's text lines with their screen bounds, the window's identity with a capture plan that
 * marks the windows above it, checks of that identity against the window now on screen, and an
 * accessibility screenshot cropped to the window with covering windows blacked out. A change of
 * the read window (gone, moved or resized) drops the published offer at once.
 */
package br.com.calvizo.app

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.provider.Settings
import android.view.Display
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

/** Reads the supported ride app's window as text lines and screenshots for ScreenOfferCaptureService. */
class OfferReadingAccessibilityService : AccessibilityService() {
    /**
     * Every call works on the connected instance; with none connected, reads give null, checks
     * give false and captureFrame reports ACCESSIBILITY_UNAVAILABLE.
     */
    companion object {
        @Volatile private var instance: OfferReadingAccessibilityService? = null

        /** True when the user has switched this service on in the accessibility settings. */
        fun isEnabled(context: Context): Boolean {
            val own = ComponentName(context, OfferReadingAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            return enabled.split(':').any { ComponentName.unflattenFromString(it.trim()) == own }
        }

        /**
         * The topmost supported app window's text, or null when no instance, no such window, or a
         * node tree larger than AccessibleOfferText.MAX_NODES or deeper than MAX_DEPTH.
         */
        fun readOfferText(): AccessibleOfferSnapshot? {
            val service = instance ?: return null
            val target = service.target() ?: return null
            val root = target.window.root ?: return null
            val lines = textLines(root) ?: return null
            service.lastReadWindow = target.identity
            return AccessibleOfferSnapshot(target.identity, target.bounds.left, target.bounds.top, target.bounds.right, target.bounds.bottom, lines)
        }

        /** The window is still on screen unchanged, covering windows included. */
        fun isCurrent(window: ReadingWindowIdentity): Boolean =
            ReadingWindowIdentity.isSameSupportedWindow(window, instance?.current(window))

        /** Only the windows covering it have changed since the identity was taken. */
        fun hasOnlyOcclusionChange(window: ReadingWindowIdentity): Boolean =
            ReadingWindowIdentity.isOnlyOcclusionChange(window, instance?.current(window))

        /** Same package, window id and bounds, whatever covers it now. */
        fun isSameAppWindow(window: ReadingWindowIdentity): Boolean =
            ReadingWindowIdentity.isSameAppWindow(window, instance?.current(window))

        /**
         * Calls back on the main thread with the window's pixels and its identity, or with a null
         * bitmap and an error: SCREENSHOT_THROTTLED when Android refuses a screenshot this soon,
         * WINDOW_OCCLUSION_CHANGED when only the covering windows moved during the capture,
         * WINDOW_CHANGED for any other change, SCREENSHOT_FAILED, WINDOW_UNAVAILABLE or
         * ACCESSIBILITY_UNAVAILABLE otherwise.
         */
        fun captureFrame(callback: (Bitmap?, ReadingWindowIdentity?, String?) -> Unit) {
            val service = instance ?: return callback(null, null, "ACCESSIBILITY_UNAVAILABLE")
            val before = service.target()?.identity ?: return callback(null, null, "WINDOW_UNAVAILABLE")
            service.lastReadWindow = before
            service.takeScreenshot(Display.DEFAULT_DISPLAY, service.mainExecutor, object : AccessibilityService.TakeScreenshotCallback {
                override fun onSuccess(screenshot: AccessibilityService.ScreenshotResult) {
                    val buffer = screenshot.hardwareBuffer
                    val bitmap = try {
                        Bitmap.wrapHardwareBuffer(buffer, screenshot.colorSpace)?.let { shot ->
                            before.displayCapturePlan?.let { plan -> crop(shot, plan) }.also { shot.recycle() }
                        }
                    } catch (_: Exception) { null } finally { buffer.close() }
                    val after = service.current(before)
                    when {
                        bitmap == null -> callback(null, before, "SCREENSHOT_FAILED")
                        ReadingWindowIdentity.isSameSupportedWindow(before, after) -> callback(bitmap, before, null)
                        else -> {
                            bitmap.recycle()
                            callback(null, before, if (ReadingWindowIdentity.isOnlyOcclusionChange(before, after)) "WINDOW_OCCLUSION_CHANGED" else "WINDOW_CHANGED")
                        }
                    }
                }

                override fun onFailure(errorCode: Int) {
                    callback(null, before, if (errorCode == AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT) "SCREENSHOT_THROTTLED" else "SCREENSHOT_FAILED")
                }
            })
        }

        /**
         * Depth-first walk in screen order over visible nodes; each node's text, or its content
         * description when it has none, becomes one line with the node's screen bounds.
         */
        private fun textLines(root: AccessibilityNodeInfo): List<OfferOcrLine>? {
            val lines = mutableListOf<OfferOcrLine>()
            val pending = ArrayDeque<Pair<AccessibilityNodeInfo, Int>>()
            pending.addLast(root to 0)
            var visited = 0
            val box = Rect()
            while (pending.isNotEmpty()) {
                val (node, depth) = pending.removeLast()
                if (++visited > AccessibleOfferText.MAX_NODES || depth > AccessibleOfferText.MAX_DEPTH) return null
                // A hidden node hides its whole subtree.
                if (!node.isVisibleToUser) continue
                val text = (node.text ?: node.contentDescription)?.toString()
                if (!text.isNullOrBlank()) {
                    node.getBoundsInScreen(box)
                    lines += OfferOcrLine(text, box.left, box.top, box.right, box.bottom)
                }
                // Children are pushed last-first, so the first child is walked next.
                for (index in node.childCount - 1 downTo 0) node.getChild(index)?.let { pending.addLast(it to depth + 1) }
            }
            return lines
        }

        /** The plan's crop of the screenshot, with every covering window painted black. */
        private fun crop(shot: Bitmap, plan: OfferCapturePlan): Bitmap? {
            if (!plan.matchesBitmap(shot.width, shot.height)) return null
            val software = shot.copy(Bitmap.Config.ARGB_8888, false) ?: return null
            val out = Bitmap.createBitmap(plan.crop.right - plan.crop.left, plan.crop.bottom - plan.crop.top, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            canvas.drawBitmap(software, -plan.crop.left.toFloat(), -plan.crop.top.toFloat(), null)
            software.recycle()
            val black = Paint().apply { color = Color.BLACK }
            plan.redactions.forEach { canvas.drawRect(it.left.toFloat(), it.top.toFloat(), it.right.toFloat(), it.bottom.toFloat(), black) }
            return out
        }
    }

    /** A window on screen with its bounds and the identity built from them. */
    private class Target(val window: AccessibilityWindowInfo, val bounds: Rect, val identity: ReadingWindowIdentity)

    /**
     * Identity of the window last read or captured; window events compare the screen against it.
     */
    @Volatile private var lastReadWindow: ReadingWindowIdentity? = null

    /** Windows from top to bottom, so every window before another one covers it. */
    private fun stacked(): List<AccessibilityWindowInfo> = windows.sortedByDescending { it.layer }

    /** The topmost window whose content belongs to a supported ride app. */
    private fun target(): Target? {
        val stack = stacked()
        val index = stack.indexOfFirst { OfferOrigin.providerForPackage(it.root?.packageName?.toString()) != null }
        return if (index < 0) null else identify(stack, index)
    }

    /** The window with the identity's id as it is on screen now, or null when it is gone. */
    private fun current(window: ReadingWindowIdentity): ReadingWindowIdentity? {
        val stack = stacked()
        val index = stack.indexOfFirst { it.id == window.windowId }
        return if (index < 0) null else identify(stack, index)?.identity
    }

    /**
     * The geometry is the window's bounds; the capture plan covers the display with the bounds of
     * every window above it.
     */
    private fun identify(stack: List<AccessibilityWindowInfo>, index: Int): Target? {
        val window = stack[index]
        val packageName = window.root?.packageName?.toString() ?: return null
        val bounds = Rect().also { window.getBoundsInScreen(it) }
        val covering = stack.take(index).map { above -> Rect().also { above.getBoundsInScreen(it) } }
            .map { OfferCaptureRect(it.left, it.top, it.right, it.bottom) }
        val display = (getSystemService(WINDOW_SERVICE) as WindowManager).maximumWindowMetrics.bounds
        val plan = OfferCaptureGeometry.plan(display.width(), display.height(), OfferCaptureRect(bounds.left, bounds.top, bounds.right, bounds.bottom), covering)
        return Target(window, bounds, ReadingWindowIdentity(packageName, window.id, bounds.flattenToString(), plan))
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    /**
     * A window event that leaves the read window gone, moved or resized invalidates the capture
     * service's frame; a change in what covers it is left to the covered-frame checks.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOWS_CHANGED && event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val read = lastReadWindow ?: return
        if (!ReadingWindowIdentity.isSameAppWindow(read, current(read))) {
            lastReadWindow = null
            ScreenOfferCaptureService.invalidatePersistentFrame()
        }
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }
}
