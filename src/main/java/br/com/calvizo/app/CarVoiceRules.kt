/*
 * Decides whether a graded offer should be announced by voice, and builds the spoken sentence in
 * English or Brazilian Portuguese.
 */
package br.com.calvizo.app

import java.util.Locale

object CarVoiceRules {
    /**
     * Speaks only fresh, valid offers whose positive token is newer than the last spoken one, with
     * a known grade and a finite non-negative per-km value; token 5 after last 5 stays silent.
     */
    fun shouldSpeak(
        enabled: Boolean, grade: String?, isFresh: Boolean,
        validSource: Boolean, offerToken: Long, lastSpokenToken: Long, perKm: Double?
    ): Boolean = enabled && isFresh && validSource && offerToken > 0 &&
        offerToken > lastSpokenToken && grade in setOf("BOA", "ATENÇÃO", "RUIM") && perKm != null &&
        perKm.isFinite() && perKm >= 0.0

    /** Só permite falar quando o mecanismo de voz estiver pronto. */
    fun shouldSpeakWhenReady(
        engineReady: Boolean, enabled: Boolean, grade: String?, isFresh: Boolean,
        validSource: Boolean, offerToken: Long, lastSpokenToken: Long, perKm: Double?
    ): Boolean = engineReady && shouldSpeak(
        enabled, grade, isFresh, validSource, offerToken, lastSpokenToken, perKm
    )

    fun sentence(grade: String, perKm: Double, lang: String): String {
        val en = lang == "en"
        // The locale sets the decimal mark, so 2.5 becomes 2.50 in English and 2,50 in Portuguese.
        val value = String.format(if (en) Locale.US else Locale("pt", "BR"), "%.2f", perKm)
        // Only BOA includes the per-km value, and an unknown grade yields an empty string.
        return when (grade) {
            "BOA" -> if (en) "RYDAVO. Good offer. $value reais per kilometer." else "RYDAVO. Boa oportunidade. $value reais por quilômetro."
            "ATENÇÃO" -> if (en) "RYDAVO. Check this offer. Your decision." else "RYDAVO. Atenção. Decisão do motorista."
            "RUIM" -> if (en) "RYDAVO. Offer below your minimum." else "RYDAVO. Oferta abaixo do seu mínimo."
            else -> ""
        }
    }
}
