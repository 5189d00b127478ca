/*
 * Describes a window by package, id, geometry and an optional capture plan, and compares two
 * snapshots of it. isSameAppWindow is the base test. One of the other two adds full equality on
 * top of it, and the other accepts only a difference in redactions.
 */
package br.com.calvizo.app

/** Identifies a window of a supported app by package, window id and geometry. */
data class ReadingWindowIdentity(
    val packageName: String,
    val windowId: Int,
    val geometry: String = "",
    val displayCapturePlan: OfferCapturePlan? = null,
) {
    companion object {
        fun isSameAppWindow(
            before: ReadingWindowIdentity?,
            after: ReadingWindowIdentity?,
        ): Boolean {
            // A missing snapshot or a negative window id never counts as the same window.
            if (before == null || after == null || before.windowId < 0) return false
            return OfferOrigin.providerForPackage(before.packageName) != null &&
                before.packageName == after.packageName &&
                before.windowId == after.windowId &&
                before.geometry == after.geometry
        }

        fun isSameSupportedWindow(
            before: ReadingWindowIdentity?,
            after: ReadingWindowIdentity?,
        ): Boolean = isSameAppWindow(before, after) && before == after

        fun isOnlyOcclusionChange(
            before: ReadingWindowIdentity?,
            after: ReadingWindowIdentity?,
        ): Boolean {
            if (!isSameAppWindow(before, after)) return false
            val beforePlan = before?.displayCapturePlan ?: return false
            val afterPlan = after?.displayCapturePlan ?: return false
            // True only when both plans exist and have equal size and crop but different
            // redactions. Equal redactions return false, because then nothing changed.
            return beforePlan.displayWidth == afterPlan.displayWidth &&
                beforePlan.displayHeight == afterPlan.displayHeight &&
                beforePlan.crop == afterPlan.crop &&
                beforePlan.redactions != afterPlan.redactions
        }
    }
}
