/*
 * Carries a card read's status plus an optional offer, evidence text, reason and top and bottom
 * values.
 */
package br.com.calvizo.app

data class CardReadOutcome(
    val status: CardReadStatus,
    val offer: LiveOffer? = null,
    val sourceEvidence: String? = null,
    val reason: String? = null,
    val cardTop: Int? = null,
    val cardBottom: Int? = null,
)
