/*
 * Builds a capture plan for one target rectangle on a display after rejecting oversized displays,
 * out-of-bounds targets, and too many or empty covering windows. Each covering window is clipped
 * to the target and shifted into target-relative coordinates as a redaction.
 */
package br.com.calvizo.app

object OfferCaptureGeometry {
    const val MAX_COVERING_WINDOWS = 128
    const val MAX_PIXELS = 32_000_000L

    fun plan(
        displayWidth: Int,
        displayHeight: Int,
        target: OfferCaptureRect,
        coveringWindows: List<OfferCaptureRect>,
    ): OfferCapturePlan? {
        if (displayWidth <= 0 || displayHeight <= 0) return null
        // The product is computed in Long so it cannot overflow Int; 8000x4000 equals the limit
        // and passes.
        if (displayWidth.toLong() * displayHeight.toLong() > MAX_PIXELS) return null
        if (
            !target.valid ||
            target.left < 0 ||
            target.top < 0 ||
            target.right > displayWidth ||
            target.bottom > displayHeight ||
            coveringWindows.size > MAX_COVERING_WINDOWS ||
            coveringWindows.any { !it.valid }
        ) {
            return null
        }

        // Duplicates are removed and the rest sorted by top, left, bottom, right, so input order
        // doesn't change the plan.
        val redactions = coveringWindows
            .mapNotNull { window ->
                val left = window.left.coerceAtLeast(target.left)
                val top = window.top.coerceAtLeast(target.top)
                val right = window.right.coerceAtMost(target.right)
                val bottom = window.bottom.coerceAtMost(target.bottom)
                // Windows that miss the target or only touch its edge are dropped.
                if (right <= left || bottom <= top) {
                    null
                } else {
                    OfferCaptureRect(
                        left = left - target.left,
                        top = top - target.top,
                        right = right - target.left,
                        bottom = bottom - target.top,
                    )
                }
            }
            .distinct()
            .sortedWith(compareBy(OfferCaptureRect::top, OfferCaptureRect::left, OfferCaptureRect::bottom, OfferCaptureRect::right))

        return OfferCapturePlan(
            displayWidth = displayWidth,
            displayHeight = displayHeight,
            crop = target,
            redactions = redactions,
        )
    }
}
