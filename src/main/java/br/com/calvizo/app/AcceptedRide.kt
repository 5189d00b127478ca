/*
 * Holds an accepted trip, its acceptance time and a random UUID local id.
 */
package br.com.calvizo.app

import java.util.UUID

data class AcceptedRide(
    val ride: TripResult,
    val acceptedAt: Long,
    val localId: String = UUID.randomUUID().toString()
)
