/*
 * Checks that RideLedgerCodec turns completed and pending rides into two JSON strings and back
 * into an equal ledger. It also checks that malformed entries throw instead of decoding partly,
 * and that OfferCalculationSnapshot reads back what it encodes. Robolectric runs it on SDK 35 so
 * org.json behaves as on a device.
 */
package br.com.calvizo.app

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LedgerCodecTest {
    @Test
    fun ledgerDecodesToTheRidesItEncoded() {
        // Both rides come from TripCalculator.evaluate, so equality after decoding also covers the
        // computed fields, not only the values set by hand.
        val completed = TripCalculator.evaluate(TripInput(24.0, 2.0, 10.0, 5.0, 20.0), DriverCriteria())!!
        val pending = TripCalculator.evaluate(TripInput(36.0, 0.0, 15.0, 0.0, 32.0), DriverCriteria(costPerKm = 0.68))!!
        // The copies change only fare, times and record id, so a wrong field mapping in the codec
        // would show up as an unequal ride.
        val ledger = RideLedgerSnapshot(
            listOf(
                completed.copy(completedAt = 1_700_000_100_000L, acceptedAt = 1_700_000_000_000L, recordId = "op-1"),
                completed.copy(fare = 30.0, completedAt = 1_700_000_200_000L, recordId = "op-2"),
            ),
            listOf(AcceptedRide(pending, 1_700_000_300_000L, "p-1")),
        )
        // encode returns the completed list's JSON first and the pending list's second, and decode
        // takes them in that same order.
        val (completedJson, pendingJson) = RideLedgerCodec.encode(ledger)
        assertEquals(ledger, RideLedgerCodec.decode(completedJson, pendingJson))
    }

    @Test
    fun malformedLedgerThrows() {
        // A completed entry with only a fare fails while the JSON is parsed, but a pending entry
        // that parses is still refused with IllegalArgumentException.
        assertThrows(JSONException::class.java) { RideLedgerCodec.decode("[{\"fare\": 10}]", "[]") }
        assertThrows(IllegalArgumentException::class.java) {
            RideLedgerCodec.decode("[]", "[{\"fare\": 10, \"km\": 5, \"min\": 9, \"acceptedAt\": 0}]")
        }
    }

    @Test
    fun lastOfferSnapshotReadsBackWhatItStored() {
        val snapshot = OfferCalculationSnapshot("99", TripInput(18.5, 2.3, 7.7, 5.0, 15.0), 1_700_000_000_000L)
        assertEquals(snapshot, OfferCalculationSnapshot.decode(snapshot.encode()))
        // A snapshot with only a provider and a null string both give null instead of throwing, so
        // callers can treat a missing last offer as absent.
        assertNull(OfferCalculationSnapshot.decode("{\"provider\": \"99\"}"))
        assertNull(OfferCalculationSnapshot.decode(null))
    }
}
