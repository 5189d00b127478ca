package br.com.calvizo.app

/** Resultado do OfferTextParser: oferta pronta ou motivo para conferir manualmente. */
sealed class OfferParseResult {
    /** reason is one of the parser's Portuguese texts, which OfferReviewMessages translates. */
    data class Review(val reason: String) : OfferParseResult()

    data class Ready(val offer: ExtractedOffer) : OfferParseResult()
}
