package br.com.calvizo.app

import java.util.Locale

/** Uma oferta lida na tela de um provedor ("Uber" ou "99"). */
data class LiveOffer(
    val provider: String,
    val offer: ExtractedOffer,
) {
    /**
     * Provider, fare and the four route values at two decimals, e.g. "Uber|18.50|2.30|6.00|7.70|15.00",
     * so the same offer read again gives the same key and any other value gives another. Passenger
     * fields and the warning are left out: they do not make it another offer.
     */
    val fingerprint: String
        get() = (listOf(provider) + listOf(offer.fare, offer.pickupKm, offer.pickupMin, offer.rideKm, offer.rideMin)
            .map { String.format(Locale.ROOT, "%.2f", it) }).joinToString("|")
}
