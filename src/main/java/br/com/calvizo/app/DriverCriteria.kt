/*
 * Immutable data class holding three Double settings with built-in defaults.
 */
package br.com.calvizo.app

data class DriverCriteria(
    val minKm: Double = 1.8,
    val minHour: Double = 50.0,
    val costPerKm: Double = 0.68
)
