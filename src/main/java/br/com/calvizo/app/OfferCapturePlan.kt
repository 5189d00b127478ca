/*
 * Holds display size, crop and redactions; an offer is allowed only when its card's vertical span,
 * in crop coordinates, overlaps no redaction.
 */
package br.com.calvizo.app

data class OfferCapturePlan(
    val displayWidth: Int,
    val displayHeight: Int,
    val crop: OfferCaptureRect,
    val redactions: List<OfferCaptureRect>,
) {
    fun matchesBitmap(width: Int, height: Int): Boolean =
        displayWidth == width && displayHeight == height

    fun allowsOffer(cardTop: Int?, cardBottom: Int?): Boolean {
        if (redactions.isEmpty()) return true
        if (
            cardTop == null ||
            cardBottom == null ||
            cardTop < 0 ||
            cardBottom <= cardTop ||
            cardBottom > crop.bottom - crop.top
        ) {
            return false
        }
        // Spans are half-open, so a redaction ending exactly at cardTop does not block.
        return redactions.none { it.top < cardBottom && it.bottom > cardTop }
    }
}
