package br.com.calvizo.app

/** Valores de uma oferta para o cálculo: valor em reais, km e minutos de embarque e de corrida. */
data class TripInput(
    val fare: Double,
    val pickupKm: Double,
    val rideKm: Double,
    val pickupMin: Double,
    val rideMin: Double,
)
