/*
 * Extracts a fare and a pickup leg and a ride leg, each with km and minutes, from offer text read
 * from an image. The text is first stripped of accents and lowercased. A single fare is then taken
 * from R$ amounts that are neither signed nor supplementary. Leg patterns match duration and km in
 * either order, together with a kind word, and each span of text is used only once. Any ambiguity
 * or out-of-range value yields Review with a Portuguese reason instead of Ready.
 */
package br.com.calvizo.app

import java.text.Normalizer
import java.util.Locale

object OfferTextParser {
    private const val number = "[0-9]+(?:[,.][0-9]+)?"
    /**
     * Matches forms like '1 h 20 min', '2 horas' or '15,5 min'; hours must be whole numbers.
     */
    private const val duration = "(?:[0-9]+\\s*(?:horas?|h)\\s*(?:(?:e\\s*)?[0-9]+\\s*(?:minutos?|mins?))?|$number\\s*(?:minutos?|mins?))"
    private const val separator = "\\s*\\)?\\s*(?:e|[,·•–—-])?\\s*\\(?\\s*"
    /**
     * Takes grouped amounts like 1.234,56, or plain ones of up to six digits with one or two
     * decimals.
     */
    private val farePattern = Regex("r\\$\\s*([0-9]{1,3}(?:\\.[0-9]{3})+(?:,[0-9]{1,2})?|[0-9]{1,6}(?:[,.][0-9]{1,2})?)", RegexOption.IGNORE_CASE)

    /**
     * Six patterns: both orders, each with the kind after ('para o embarque'), before ('viagem:'),
     * or 'de distancia' after. Earlier patterns win overlaps.
     */
    private val segmentPatterns = listOf(
        "(?<duration>$duration)$separator(?<km>$number)\\s*km\\s*\\)?",
        "(?<km>$number)\\s*km\\s*\\)?$separator(?<duration>$duration)\\s*\\)?",
    ).map { Regex(it) }.let { patterns ->
        patterns.map { Regex(it.pattern + "\\s*(?:para|ate)\\s*(?:o|a)?\\s*(?<kind>embarque|desembarque)\\b") } +
            patterns.map { Regex("\\b(?<kind>embarque|desembarque|viagem)\\s*:?\\s*(?:de\\s+)?\\(?\\s*${it.pattern}") } +
            patterns.map { Regex(it.pattern + "\\s*de\\s*(?<kind>distancia)\\b") }
    }

    /**
     * Removing accents lets 'distância' match 'distancia', and runs of whitespace collapse to one
     * space.
     */
    private fun normalized(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT).replace(Regex("[\\u00A0\\t]+"), " ").replace(Regex("\\s+"), " ")

    /**
     * When a comma is present, dots are thousands separators, so '1.234,5' gives 1234.5. '1.234'
     * alone reads as 1234, while '12.5' stays 12.5.
     */
    private fun value(text: String): Double? = when {
        text.contains(',') -> text.replace(".", "").replace(',', '.')
        text.matches(Regex("[0-9]+\\.[0-9]{3}")) -> text.replace(".", "")
        else -> text
    }.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }

    /**
     * Adds hours times 60 to the minutes, so '1 h 20 min' gives 80.
     */
    private fun minutes(text: String): Double? =
        ((Regex("([0-9]+)\\s*(?:horas?|h)").find(text)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0) * 60.0 +
            (Regex("($number)\\s*(?:minutos?|mins?)").find(text)?.groupValues?.get(1)
                ?.replace(',', '.')?.toDoubleOrNull() ?: 0.0)).takeIf { it.isFinite() }

    /**
     * True when the amount directly follows a label such as bonus, pedagio or taxa within the
     * previous 60 characters, or is followed by a per-unit or 'de dinamica' suffix.
     */
    private fun supplementaryAmount(text: String, hit: MatchResult): Boolean {
        val before = text.substring((hit.range.first - 60).coerceAtLeast(0), hit.range.first)
        val after = text.substring(hit.range.last + 1).take(40)
        return Regex("(?:dinamica|bonus|pedagio|taxa(?: da plataforma)?|adicional)\\s*[:+]?\\s*$").containsMatchIn(before) ||
            Regex("^\\s*(?:/\\s*(?:km|h|hora|min)\\b|por\\s+(?:km|hora|minuto)\\b|de\\s+(?:dinamica|bonus|pedagio)\\b)").containsMatchIn(after)
    }

    fun parse(text: String): OfferParseResult {
        if (text.isBlank() || text.length > 30_000) return OfferParseResult.Review("Imagem sem texto utilizável ou texto excessivo.")
        val prepared = normalized(text)
        // Amounts preceded by a sign or marked as supplementary are not fares; exactly one
        // distinct positive fare is required.
        val fares = farePattern.findAll(prepared)
            .filterNot { match ->
                supplementaryAmount(prepared, match) ||
                    Regex("[-−+]\\s*$").containsMatchIn(prepared.take(match.range.first))
            }
            .mapNotNull { value(it.groupValues[1]) }
            .distinct()
            .toList()
        // No amount, a zero amount, or two different amounts all go to Review; the same amount
        // repeated counts once.
        val fare = fares.singleOrNull()?.takeIf { it > 0.0 }
            ?: return OfferParseResult.Review("Valor da oferta ausente ou mais de um valor monetário identificado. Confira manualmente.")

        val segments = mutableListOf<Segment>()
        val consumed = mutableListOf<IntRange>()
        // Each span of text counts for one leg only; matches overlapping an earlier one are skipped.
        for (pattern in segmentPatterns) {
            for (match in pattern.findAll(prepared)) {
                if (consumed.any { it.first <= match.range.last && match.range.first <= it.last }) continue
                val minutes = minutes(match.groups["duration"]!!.value)
                val km = match.groups["km"]!!.value.replace(',', '.').toDoubleOrNull()
                // 'viagem' maps to the ride leg, and 'distancia' counts as pickup.
                val kind = when (match.groups["kind"]!!.value) {
                    "embarque", "distancia" -> "embarque"
                    else -> "desembarque"
                }
                // A leg whose numbers fail to parse is dropped, and its span stays free for later
                // patterns.
                if (km != null && minutes != null) {
                    segments += Segment(km, minutes, kind)
                    consumed += match.range
                }
            }
        }
        val pickups = segments.filter { it.kind == "embarque" }.distinct()
        val rides = segments.filter { it.kind == "desembarque" }.distinct()
        val pickup = pickups.singleOrNull()
            ?: return OfferParseResult.Review("Não foi possível identificar de forma única os trechos de embarque e desembarque.")
        val ride = rides.singleOrNull()
            ?: return OfferParseResult.Review("Não foi possível identificar de forma única os trechos de embarque e desembarque.")

        val values = listOf(pickup.km, pickup.minutes, ride.km, ride.minutes)
        // Pickup may be zero but the ride must be positive; totals above 1000 km or 1000 minutes
        // are rejected.
        if (values.any { it < 0.0 } || ride.km <= 0.0 || ride.minutes <= 0.0 || pickup.km + ride.km > 1000.0 || pickup.minutes + ride.minutes > 1000.0)
            return OfferParseResult.Review("Distância ou tempo fora dos limites de validação. Corrija manualmente.")

        return OfferParseResult.Ready(
            ExtractedOffer(fare, pickup.km, pickup.minutes, ride.km, ride.minutes,
                "Campos reconhecidos no texto da oferta; valores ausentes não são estimados pelo leitor.")
        )
    }

    private data class Segment(val km: Double, val minutes: Double, val kind: String)
}
