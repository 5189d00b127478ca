/*
 * Offer numbers for fare, pickup and ride, with optional warning and passenger details defaulting
 * to null.
 */
package br.com.calvizo.app

data class ExtractedOffer(
    val fare: Double,
    val pickupKm: Double,
    val pickupMin: Double,
    val rideKm: Double,
    val rideMin: Double,
    val warning: String? = null,
    val passengerRating: Double? = null,
    val passengerTrips: Int? = null
)
