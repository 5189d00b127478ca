/*
 * Immutable pair of finished records and rides still awaiting completion.
 */
package br.com.calvizo.app

data class RideLedgerSnapshot(
    val completed: List<TripResult>,
    val pending: List<AcceptedRide>
)
