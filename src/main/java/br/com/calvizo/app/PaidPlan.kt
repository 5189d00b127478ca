/*
 * Immutable plan value: an id, a price in cents and a length in months.
 */
package br.com.calvizo.app

internal data class PaidPlan(
    val id: String,
    val cents: Long,
    val months: Int,
)
