/*
 * Holds one evaluated trip's totals, rates, cost, balance and grade; the timestamps and record id
 * are optional and default to null.
 */
package br.com.calvizo.app

data class TripResult(
    val fare: Double,
    val totalKm: Double,
    val totalMin: Double,
    val perKm: Double,
    val perHour: Double,
    val perMin: Double,
    val estimatedCost: Double,
    val estimatedBalance: Double,
    val grade: String,
    val completedAt: Long? = null,
    val acceptedAt: Long? = null,
    val recordId: String? = null,
)
