/*
 * A window's identity and bounds, with the offer text lines inside it.
 */
package br.com.calvizo.app

data class AccessibleOfferSnapshot(
    val window: ReadingWindowIdentity,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val lines: List<OfferOcrLine>
)
