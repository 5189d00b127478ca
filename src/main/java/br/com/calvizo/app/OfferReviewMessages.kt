/*
 * Translates the parser's known Portuguese review reasons into English when the language is
 * exactly "en"; an unknown reason, or any other language, returns the reason unchanged.
 */
package br.com.calvizo.app

object OfferReviewMessages {
    /**
     * Keys must equal the parser's strings character for character, or the text passes through
     * untranslated.
     */
    fun text(reason: String, language: String): String = if (language == "en") when (reason) {
        "Valor da oferta ausente ou mais de um valor monetário identificado. Confira manualmente." -> "The fare is missing or multiple monetary values were identified. Check the original offer image."
        "Imagem sem texto utilizável ou texto excessivo." -> "The image has no usable text or contains too much text."
        "Não foi possível identificar de forma única os trechos de embarque e desembarque." -> "Pickup and ride legs could not be identified unambiguously."
        "Distância ou tempo fora dos limites de validação. Corrija manualmente." -> "Distance or time is outside validation limits. Check the original offer image."
        else -> reason
    } else reason
}
