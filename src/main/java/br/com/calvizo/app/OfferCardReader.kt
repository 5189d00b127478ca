/*
 * Turns OCR text fragments from a ride-offer screen into at most one parsed offer, or a status
 * explaining why none was read. Fragments are first merged into visual rows and split
 * minute/kilometre rows are rejoined. Each row holding one acceptable fare then anchors a card,
 * whose rows below supply route pairs, rate and passenger facts, and whose rows above supply
 * provider signals. A card is checked against trip limits and any displayed per-km rate, and only
 * a single complete card yields READY; other frames come back AMBIGUOUS, INCONSISTENT, INCOMPLETE
 * or NO_CARD.
 */
package br.com.calvizo.app

import java.text.Normalizer
import java.util.Locale
import kotlin.math.pow

object OfferCardReader {
    private const val numberPattern = "[0-9]+(?:[,.][0-9]+)?"
    /**
     * Matches "r$" or "rs" followed by a thousands-grouped amount or plain digits with optional
     * two decimals; the trailing lookahead rejects partial amounts, so "r$ 12,345" yields no match
     * instead of 12,34.
     */
    private val money = Regex("\\br(?:\\$|s)\\s*([0-9]{1,3}(?:\\.[0-9]{3})+(?:,[0-9]{2})?|[0-9]+(?:[,.][0-9]{2})?)(?![0-9,.])")
    private val rate = Regex("\\br(?:\\$|s)\\s*([0-9]+[,.][0-9]{2})\\s*/\\s*km\\b")
    /**
     * A per-km rate at the start of a row without a currency prefix, optionally after "~" or an
     * approximately-equal sign.
     */
    private val standaloneRate = Regex("^\\s*[~\u2248]?\\s*([0-9]+[,.][0-9]{2})\\s*/\\s*km\\b")
    /**
     * Three layouts of one minutes/kilometres pair: "N min (M km)", "(N min M km)" and "N min M
     * km"; the lookbehinds stop a number starting mid-number or after a minus sign, and the last
     * pattern refuses a closing parenthesis so it does not also match the second layout.
     */
    private val routePatterns = listOf(
        Regex("(?<![-\u22120-9.,])($numberPattern)\\s*(?:minutos?|mins?)\\s*\\(\\s*($numberPattern)\\s*km\\s*\\)"),
        Regex("\\(\\s*(?<![-\u22120-9.,])($numberPattern)\\s*(?:minutos?|mins?)\\s+($numberPattern)\\s*km\\s*\\)"),
        Regex("(?<![-\u22120-9.,(])($numberPattern)\\s*(?:minutos?|mins?)\\s+($numberPattern)\\s*km\\b(?!\\s*\\))"),
    )
    internal val uber = Regex("\\buber(?:x|\\s*(?:comfort|black|green|flash))?\\b|\\bpriority\\b")
    /**
     * Accepts "99" followed by a product word, or a row containing nothing but "99".
     */
    internal val ninetyNine = Regex("\\b99\\s*(?:pop|comfort|taxi|moto|motorista)\\b|(?m)^\\s*99\\s*$")
    /**
     * Rows mentioning these (unaccented) surcharge words are not treated as fare rows at all.
     */
    private val supplement = Regex("dinamic|bonus|pedagio|taxa|adicional|inclu|por\\s+(?:embarque|deslocamento|corrida)")
    private val action = Regex("\\b(?:aceitar|escolher|recusar|oferecer)\\b")
    /**
     * A rating followed by a count in parentheses, such as "4,95 (120)"; the three-digit form also
     * accepts "495 (120)" with the separator missing.
     */
    private val ratingCount = Regex("(?<![0-9])(?:[1-5][,.][0-9]{1,2}|[1-5][0-9]{2})\\s*\\(\\s*[0-9]+\\s*\\)")

    /**
     * Every regex in this object assumes this form: NFD plus mark removal strips accents (so
     * "dinâmica" meets "dinamic"), then lowercasing and turning non-breaking spaces into spaces.
     */
    internal fun normalized(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase()
            .replace('\u00A0', ' ')
            // Drops leading underscores read in front of the currency symbol.
            .replace(Regex("^\\s*_+(?=r(?:\\$|s))"), "")

    /**
     * Reads Brazilian and plain formats: "1.234,56" becomes 1234.56, "1.234" becomes 1234 (dot as
     * thousands separator), "12.50" stays 12.5; non-finite or negative values give null.
     */
    private fun number(text: String): Double? {
        val canonical = when {
            text.contains(',') -> text.replace(".", "").replace(',', '.')
            text.matches(Regex("[0-9]{1,3}(\\.[0-9]{3})+")) -> text.replace(".", "")
            else -> text
        }
        return canonical.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
    }

    private fun rounded(value: Double) = String.format(Locale.US, "%.2f", value).toDouble()

    /**
     * Sorts fragments by top then left and merges each into the latest row it overlaps vertically
     * by at least 60% of the shorter height without overlapping horizontally. Example: row 100–120
     * and fragment 104–122 overlap by 16 of a minimum height of 20, so they merge.
     */
    private fun visualRows(input: List<OfferOcrLine>): List<OfferOcrLine> {
        val rows = mutableListOf<OfferOcrLine>()
        input.sortedWith(compareBy<OfferOcrLine> { it.top }.thenBy { it.left }).forEach { line ->
            // Merge fragments that share most of their height and sit side by side.
            val index = rows.indexOfLast { row ->
                val overlap = minOf(row.bottom, line.bottom) - maxOf(row.top, line.top)
                val minimumHeight = minOf(row.bottom - row.top, line.bottom - line.top)
                overlap > 0 &&
                    overlap.toDouble() / minimumHeight >= 0.6 &&
                    (row.right <= line.left || line.right <= row.left)
            }
            if (index < 0) rows += line else {
                val row = rows[index]
                // Text is joined in left-to-right order and the bounding box becomes the union of
                // both.
                val text = if (row.left < line.left) "${row.text} ${line.text}" else "${line.text} ${row.text}"
                rows[index] = OfferOcrLine(
                    text,
                    minOf(row.left, line.left),
                    minOf(row.top, line.top),
                    maxOf(row.right, line.right),
                    maxOf(row.bottom, line.bottom),
                )
            }
        }
        // Re-sorted because merging can move a row's top above rows added before it.
        return rows.sortedWith(compareBy<OfferOcrLine> { it.top }.thenBy { it.left })
    }

    /**
     * Replaces a minutes-only row directly followed by a kilometres-only row with one synthetic
     * row in the first route layout, so routes() can read it; each row joins at most once.
     */
    private fun joinSplitRoutes(rows: List<OfferOcrLine>): List<OfferOcrLine> {
        val result = mutableListOf<OfferOcrLine>()
        var index = 0
        val minuteRow = Regex("^\\s*($numberPattern)\\s*(?:minutos?|mins?)\\s*\\(?\\s*$")
        val kilometreRow = Regex("^\\s*($numberPattern)\\s*km\\s*\\)?\\s*$")
        while (index < rows.size) {
            val first = rows[index]
            val second = rows.getOrNull(index + 1)
            val minutes = minuteRow.matchEntire(normalized(first.text))
            val kilometres = second?.let { kilometreRow.matchEntire(normalized(it.text)) }
            if (minutes != null && kilometres != null && second != null) {
                val maxHeight = maxOf(first.bottom - first.top, second.bottom - second.top)
                val verticalGap = second.top - first.bottom
                val horizontalOverlap = maxOf(first.left, second.left) < minOf(first.right, second.right)
                // Rows must not overlap vertically and the gap may not exceed the taller height:
                // rows 100–120 and 130–150 give gap 10 within 20, so they join.
                if (verticalGap in 0..maxHeight && horizontalOverlap) {
                    result += OfferOcrLine(
                        "${minutes.groupValues[1]} min (${kilometres.groupValues[1]} km)",
                        minOf(first.left, second.left),
                        first.top,
                        maxOf(first.right, second.right),
                        second.bottom,
                    )
                    index += 2
                    continue
                }
            }
            result += first
            index += 1
        }
        return result
    }

    /**
     * Returns every money hit in a row that has no surcharge or action word, dropping hits
     * preceded by a sign (adjustments) or followed by "/km" (rates); read accepts only rows with
     * exactly one.
     */
    private fun fareHits(text: String): List<MatchResult> {
        if (supplement.containsMatchIn(text) || action.containsMatchIn(text.trim())) return emptyList()
        return money.findAll(text).filter {
            !text.take(it.range.first).contains(Regex("[-\u2212+]\\s*$")) &&
                !Regex("^\\s*/\\s*km\\b").containsMatchIn(text.substring(it.range.last + 1))
        }.toList()
    }

    private fun routes(text: String) = routePatterns.flatMap { it.findAll(text).toList() }

    /**
     * Half a unit of the last displayed decimal: "6,5" gives 0.05, while "12" has no decimals and
     * gives 0.5.
     */
    private fun roundingRadius(text: String): Double {
        val decimals = text.substringAfter(',', text.substringAfter('.', "")).length
        return 10.0.pow(-decimals) * 0.5
    }

    /**
     * Accepts the displayed rate if fare over total km rounds to it exactly, or else if some
     * distance within the display rounding of both kilometre values fits the rate within half a
     * cent. Example: fare 20, "1,5" + "6,5" km, shown 2.52: 20/8.1 ≈ 2.469 < 2.525 and 20/7.9 ≈
     * 2.532 ≥ 2.515, so it passes.
     */
    private fun consistentRate(fare: Double, shown: Double, pickup: String, ride: String): Boolean {
        val pickupKm = number(pickup) ?: return false
        val rideKm = number(ride) ?: return false
        val totalKm = pickupKm + rideKm
        if (rounded(fare / totalKm) == shown) return true
        val tolerance = 0.005
        val kilometreRadius = roundingRadius(pickup) + roundingRadius(ride)
        // The floor keeps the division finite when the total is within rounding of zero.
        val minimumKm = (totalKm - kilometreRadius).coerceAtLeast(0.000001)
        val maximumKm = totalKm + kilometreRadius
        return fare / maximumKm < shown + tolerance + 1e-9 &&
            fare / minimumKm >= shown - tolerance - 1e-9
    }

    fun read(input: List<OfferOcrLine>): CardReadOutcome {
        // Oversized frames are rejected before any regex work.
        if (input.size > 500 || input.any { it.text.length > 2000 }) {
            return CardReadOutcome(CardReadStatus.AMBIGUOUS, reason = "INPUT_LIMIT")
        }
        val lines = joinSplitRoutes(
            visualRows(input.filter { it.text.isNotBlank() && it.right > it.left && it.bottom > it.top }),
        )
        var sawCard = false
        var cardCount = 0
        var inconsistent = false
        val candidates = mutableListOf<CardReadOutcome>()
        // A row anchors a card only if one of its fare hits parses and OfferAmount.cents accepts
        // it.
        val fareLines = lines.filter { line ->
            fareHits(normalized(line.text)).any { hit ->
                number(hit.groupValues[1])?.let { OfferAmount.cents(it) } != null
            }
        }
        fareLines.forEach { line ->
            val fareHits = fareHits(normalized(line.text))
            val fare = fareHits.firstOrNull()?.groupValues?.get(1)?.let { number(it) } ?: return@forEach
            if (OfferAmount.cents(fare) == null) return@forEach
            // A card's area ends at the next fare row below or at the first button row, whichever
            // is higher.
            val nextFareTop = fareLines.filter { it.top > line.top }
                .minOfOrNull { it.top } ?: Int.MAX_VALUE
            // Action buttons below the fare close the card.
            val footerTop = lines.filter {
                it.top > line.bottom &&
                    normalized(it.text).trim() in setOf("selecionar", "aceitar", "escolher")
            }
                .minOfOrNull { it.top } ?: Int.MAX_VALUE
            val proximity = lines.filter { it.top >= line.bottom && it.top < minOf(nextFareTop, footerTop) }
            val facts = proximity.filter { routes(normalized(it.text)).isNotEmpty() }
            // Up to four rows wholly above the fare, in top order, so the last is the closest.
            val headerRows = lines.filter { it.bottom <= line.top }.takeLast(4)
            val header = headerRows.joinToString("\n") { normalized(it.text) }
            val nearestCategoryRow = headerRows.lastOrNull {
                val text = normalized(it.text)
                Regex("pgto\\.?\\s*no\\s*app|\\bdinheiro\\b|\\bpop(?:\\s+nova)?\\b|\\bnegocia(?:\\s+nova)?\\b").containsMatchIn(text) ||
                    uber.containsMatchIn(text) ||
                    ninetyNine.containsMatchIn(text)
            }
            val nearestCategory = nearestCategoryRow?.text?.let { normalized(it) } ?: ""
            // Rows between the fare and the first route line.
            val structureFields = proximity.filter { it.top < (facts.firstOrNull()?.top ?: Int.MAX_VALUE) }
            val structuralFacts = structureFields.joinToString("\n") { normalized(it.text) }
            val explicitUber = uber.containsMatchIn(nearestCategory)
            val explicit99 = ninetyNine.containsMatchIn(nearestCategory)
            // A trip count near the fare plus either a payment/category label above or a
            // verification/profile label identifies the card without a provider name.
            val observed99 = Regex("\\b[0-9]{1,6}\\s*corridas\\b").containsMatchIn(structuralFacts) &&
                (Regex("pgto\\.?\\s*no\\s*app|\\bdinheiro\\b|\\bpop(?:\\s+nova)?\\b|\\bnegocia(?:\\s+nova)?\\b").containsMatchIn(header) ||
                    Regex("cpf\\s*e\\s*cartao\\s*verif|perfil\\s*(?:premium|essencial)").containsMatchIn(structuralFacts))
            val structuralUber = Regex("est\\.?\\s*de|aprox").containsMatchIn(structuralFacts) &&
                ratingCount.containsMatchIn(structuralFacts)
            val isUber = explicitUber || structuralUber
            val is99 = explicit99 || observed99
            // Fare rows without any provider signal are ignored and do not count as cards.
            if (!isUber && !is99) return@forEach
            // These early returns make the whole frame ambiguous, not just this card.
            if (fareHits.size != 1) {
                return CardReadOutcome(CardReadStatus.AMBIGUOUS, reason = "MULTIPLE_FARES")
            }
            sawCard = true
            // Every provider-identified fare row counts, even one later skipped as incomplete.
            if (++cardCount > 1) {
                return CardReadOutcome(CardReadStatus.AMBIGUOUS, reason = "MULTIPLE_CARDS")
            }
            if (isUber && is99) {
                return CardReadOutcome(CardReadStatus.AMBIGUOUS, reason = "PROVIDER_CONFLICT")
            }
            if (facts.size > 2) {
                return CardReadOutcome(CardReadStatus.AMBIGUOUS, reason = "MULTIPLE_ROUTES")
            }
            // Exactly two route rows are needed: the upper one is the pickup, the lower one the
            // ride.
            if (facts.size != 2) return@forEach
            val routeTokens = facts.map { routes(normalized(it.text)) }
            if (routeTokens.any { it.size != 1 }) {
                return CardReadOutcome(CardReadStatus.AMBIGUOUS, reason = "MULTIPLE_PAIRS")
            }
            val pickup = routeTokens[0].single()
            val ride = routeTokens[1].single()
            val pickupMinutes = number(pickup.groupValues[1]) ?: return@forEach
            val pickupKm = number(pickup.groupValues[2]) ?: return@forEach
            val rideMinutes = number(ride.groupValues[1]) ?: return@forEach
            val rideKm = number(ride.groupValues[2]) ?: return@forEach
            val extracted = ExtractedOffer(fare, pickupKm, pickupMinutes, rideKm, rideMinutes)
            // A null evaluation skips the card, which then counts as seen but incomplete.
            val evaluation = TripCalculator.evaluate(
                TripInput(fare, pickupKm, rideKm, pickupMinutes, rideMinutes),
                DriverCriteria(),
            ) ?: return@forEach
            if (evaluation.totalKm > 1000.0 || evaluation.totalMin > 1000.0 || rideKm <= 0.0 || rideMinutes <= 0.0) {
                return@forEach
            }
            // Rates come from the fare row and the rows above the first route; two different
            // values make the card inconsistent.
            val displayedRates = (listOf(normalized(line.text)) + structuralFacts.lines()).flatMap { text ->
                (rate.findAll(text) + standaloneRate.findAll(text)).mapNotNull { number(it.groupValues[1]) }.toList()
            }.distinct()
            if (displayedRates.size > 1) {
                inconsistent = true
                return@forEach
            }
            val displayedRate = displayedRates.singleOrNull()
            // The raw kilometre strings are passed so the tolerance follows their displayed
            // precision.
            if (displayedRate != null &&
                !consistentRate(fare, displayedRate, pickup.groupValues[2], ride.groupValues[2])
            ) {
                inconsistent = true
                return@forEach
            }
            // Only rows with a trip count or a rating before "(" are searched, so rates and other
            // decimals are not taken as the rating.
            val ratingText = structuralFacts.lineSequence().filter { row ->
                row.contains("corridas") || Regex("[1-5][,.][0-9]{1,2}\\s*\\(").containsMatchIn(row)
            }.joinToString(" ")
            val rating = Regex("(?<![0-9])([1-5][,.][0-9]{1,2})(?![0-9])").find(ratingText)
                ?.groupValues?.get(1)?.let { number(it) }?.takeIf { it <= 5.0 }
            val trips = Regex("\\b([0-9]{1,6})\\s*corridas\\b").find(structuralFacts)
                ?.groupValues?.get(1)?.toIntOrNull()
            val provider = if (isUber) "Uber" else "99"
            val cardTop = nearestCategoryRow?.top ?: line.top
            // Never empty: the fare row itself lies between cardTop and nextFareTop, so maxOf
            // cannot throw.
            val cardBottom = lines.filter { it.top >= cardTop && it.top < nextFareTop }.maxOf { it.bottom }
            // Candidates are collected first; a second complete card makes the frame ambiguous.
            candidates += CardReadOutcome(
                status = CardReadStatus.READY,
                offer = LiveOffer(provider, extracted.copy(passengerRating = rating, passengerTrips = trips)),
                sourceEvidence = if (!explicitUber && !explicit99) "layout_signature" else "card_text",
                cardTop = cardTop,
                cardBottom = cardBottom,
            )
        }
        if (candidates.size > 1) {
            return CardReadOutcome(CardReadStatus.AMBIGUOUS, reason = "MULTIPLE_CARDS")
        }
        candidates.singleOrNull()?.let { return it }
        // Precedence when no card is ready: an inconsistent rate, then a seen but incomplete card,
        // then no card.
        return CardReadOutcome(if (inconsistent) CardReadStatus.INCONSISTENT else if (sawCard) CardReadStatus.INCOMPLETE else CardReadStatus.NO_CARD)
    }
}
