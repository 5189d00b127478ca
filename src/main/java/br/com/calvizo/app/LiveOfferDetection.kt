package br.com.calvizo.app

/**
 * Detecção de reserva a partir de todo o texto do OCR, usada quando o leitor de cartões não acha
 * cartão: o OfferTextParser lê os valores e o provedor é dito pelo próprio texto, com os mesmos
 * padrões de Uber e 99 do OfferCardReader.
 */
object LiveOfferDetection {
    /** Null when the parser asks for review or the text names neither or both providers. */
    fun fromOcr(text: String): LiveOffer? {
        val ready = OfferTextParser.parse(text) as? OfferParseResult.Ready ?: return null
        val normalized = OfferCardReader.normalized(text)
        val isUber = OfferCardReader.uber.containsMatchIn(normalized)
        val is99 = OfferCardReader.ninetyNine.containsMatchIn(normalized)
        if (isUber == is99) return null
        return LiveOffer(if (isUber) "Uber" else "99", ready.offer)
    }
}
