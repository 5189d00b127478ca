/*
 * Checks two ways of getting from recognized screen text to an offer. OfferCardReader takes OCR
 * lines with their boxes and reports a status, the offer, its evidence and the card's vertical
 * span. LiveOfferDetection.fromOcr parses a whole text and needs a provider name within it.
 */
package br.com.calvizo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OfferCardReadingTest {
    private val expected = ExtractedOffer(18.5, 2.3, 5.0, 7.7, 15.0)

    @Test
    fun cardReaderReadsAnUberCardFromLines() {
        // Each line is text with its left, top, right and bottom edges; the card runs from the
        // first line's top, 100, to the Aceitar line's bottom, 340.
        val lines = listOf(
            OfferOcrLine("UberX", 50, 100, 300, 130),
            OfferOcrLine("R$ 18,50", 50, 140, 300, 180),
            OfferOcrLine("5 min (2,3 km) de distância", 50, 190, 500, 220),
            OfferOcrLine("15 min (7,7 km) de viagem", 50, 230, 500, 260),
            OfferOcrLine("Aceitar", 50, 300, 500, 340),
        )
        val outcome = OfferCardReader.read(lines)
        assertEquals(CardReadStatus.READY, outcome.status)
        assertEquals(LiveOffer("Uber", expected), outcome.offer)
        assertEquals("card_text", outcome.sourceEvidence)
        assertEquals(100 to 340, outcome.cardTop to outcome.cardBottom)
    }

    @Test
    fun detectionParsesTheWholeTextAndTellsTheProvider() {
        val text = "R$ 18,50\n5 min (2,3 km) de distância\nViagem: 15 min (7,7 km)"
        val detected = LiveOfferDetection.fromOcr("99Pop\n$text")
        assertEquals("99", detected?.provider)
        // warning is cleared before comparing, so a warning from the whole-text parse does not
        // break equality.
        assertEquals(expected, detected?.offer?.copy(warning = null))
        // Text without a provider line gives null, and so does a fare line that holds two amounts.
        assertNull(LiveOfferDetection.fromOcr(text))
        assertNull(LiveOfferDetection.fromOcr("UberX\nR$ 18,50 R$ 20,00\n5 min (2,3 km) de distância\nViagem: 15 min (7,7 km)"))
    }
}
