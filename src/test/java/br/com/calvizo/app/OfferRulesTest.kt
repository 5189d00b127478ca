/*
 * Pins small offer rules: rounding a fare to whole cents within a range, mapping a driver app's
 * package to its provider, the fingerprint that identifies one offer, the ten-minute freshness
 * window, and the lamp's alpha over time.
 */
package br.com.calvizo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OfferRulesTest {
    @Test
    fun amountRoundsToWholeCentsAndRefusesUnusableValues() {
        // 12.345 rounds to 1235 cents; zero, a negative, 0.004 (under half a cent), NaN, infinity
        // and one million all give null.
        assertEquals(1850L, OfferAmount.cents(18.5))
        assertEquals(1235L, OfferAmount.cents(12.345))
        listOf(0.0, -1.0, 0.004, Double.NaN, Double.POSITIVE_INFINITY, 1_000_000.0).forEach {
            assertNull("$it", OfferAmount.cents(it))
        }
    }

    @Test
    fun onlyTheDriverAppsHaveAProvider() {
        assertEquals("Uber", OfferOrigin.providerForPackage("com.ubercab.driver"))
        assertEquals("99", OfferOrigin.providerForPackage("com.app99.driver"))
        // Only the exact driver package names map to a provider; a shorter package name and null
        // give none.
        assertNull(OfferOrigin.providerForPackage("com.ubercab"))
        assertNull(OfferOrigin.providerForPackage(null))
    }

    @Test
    fun fingerprintKeepsTheSameOfferAndTellsOthersApart() {
        val offer = ExtractedOffer(18.5, 2.3, 5.0, 7.7, 15.0)
        val seen = LiveOffer("Uber", offer)
        // Passenger rating is not part of the fingerprint, while fare and provider are.
        assertEquals(seen.fingerprint, LiveOffer("Uber", offer.copy(passengerRating = 4.9)).fingerprint)
        assertNotEquals(seen.fingerprint, LiveOffer("Uber", offer.copy(fare = 18.0)).fingerprint)
        assertNotEquals(seen.fingerprint, LiveOffer("99", offer).fingerprint)
    }

    @Test
    fun freshnessEndsAfterTenMinutes() {
        // An offer is fresh up to 600 000 ms after its stamp, that limit included; a stamp of 0,
        // or one later than now, is never fresh.
        assertTrue(OfferFreshness.isFresh(1_000_000L, 1_600_000L))
        assertFalse(OfferFreshness.isFresh(1_000_000L, 1_600_001L))
        assertFalse(OfferFreshness.isFresh(0L, 1_000L))
        assertFalse(OfferFreshness.isFresh(2_000L, 1_000L))
    }

    @Test
    fun lampPulsesTwiceAndEndsLit() {
        // Alpha is dim at 0, bright at 300, dim at 600, bright at 800 and stays at 1 after that.
        val alphas = listOf(0L, 300L, 600L, 800L, 1_000L).map { LampPulseSequence.alpha(it) }
        assertEquals(listOf(0.2f, 1f, 0.2f, 1f, 1f), alphas)
    }
}
