/*
 * Exercises two pieces of presentation state. LiveOfferTracker smooths over single missed frames
 * and stamps each new presentation with a token that only grows. OfferOcclusionHold keeps a
 * covered offer on screen, but only for that offer and only inside its display time.
 */
package br.com.calvizo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveOfferTrackingTest {
    private val first = LiveOffer("Uber", ExtractedOffer(18.5, 2.3, 5.0, 7.7, 15.0))
    private val second = LiveOffer("Uber", ExtractedOffer(22.0, 1.0, 3.0, 9.0, 18.0))

    @Test
    fun oneMissedFrameKeepsTheOfferAndTheSecondWithdrawsIt() {
        val tracker = LiveOfferTracker()
        // observe returns the offer to show, and repeat sightings keep the token of the first
        // presentation, here 1 000.
        assertSame(first, tracker.observe(first, 1_000L))
        tracker.observe(first, 2_000L)
        assertEquals(1_000L, tracker.presentationToken)
        // The first null frame still returns the last offer; the second one clears active and
        // resets the token to 0.
        assertSame(first, tracker.observe(null))
        assertNull(tracker.observe(null))
        assertNull(tracker.active)
        assertEquals(0L, tracker.presentationToken)
        // A later presentation always gets a larger token, even with an earlier clock.
        tracker.observe(second, 500L)
        // The clock says 500, but the last token was 1 000, so the new token is 1 001; at 5 000
        // the clock is larger and is used as it is.
        assertEquals(1_001L, tracker.presentationToken)
        tracker.observe(first, 5_000L)
        assertEquals(5_000L, tracker.presentationToken)
    }

    @Test
    fun holdKeepsOnlyTheCoveredOfferWithinItsDisplayTime() {
        val hold = OfferOcclusionHold()
        // Offer a is shown for 5 000 ms from 1 000 ms, so its hold ends at 6 000, which is why the
        // occlusion at 6 000 is refused below.
        hold.presented("a", 5_000L, 1_000L)
        // There is nothing to hold until an occlusion is reported, and an occlusion of another
        // offer is ignored.
        assertFalse(hold.isHolding("a", 2_000L))
        assertFalse(hold.onObscured("b", 2_000L))
        assertTrue(hold.onObscured("a", 2_000L))
        assertTrue(hold.isHolding("a", 3_000L))
        // Seeing the same offer again does not extend its time.
        hold.presented("a", 5_000L, 4_000L)
        assertFalse(hold.onObscured("a", 6_000L))
        hold.presented("b", 5_000L, 6_000L)
        // withdrawn forgets the presented offer, so a later occlusion of b has nothing to hold.
        hold.withdrawn()
        assertFalse(hold.onObscured("b", 7_000L))
    }
}
