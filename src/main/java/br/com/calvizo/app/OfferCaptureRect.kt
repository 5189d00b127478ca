/*
 * Edge-based rectangle; valid needs positive width and height, computed in Long against overflow.
 */
package br.com.calvizo.app

data class OfferCaptureRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val valid: Boolean
        get() = right.toLong() - left.toLong() > 0 && bottom.toLong() - top.toLong() > 0
}
