/*
 * Converts a ride ledger snapshot to and from two JSON array strings, one for completed records
 * and one for pending rides. encode stores the completed metrics as they are. decode checks each
 * completed row again and rebuilds each pending ride by re-evaluating fare, km and min with a cost
 * per km. Any malformed, invalid or duplicate row makes decode throw, so callers get either the
 * whole snapshot or an exception, never a partial one.
 */
package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object RideLedgerCodec {
    /**
     * Writes the completed and the pending rides as the two JSON arrays that decode reads. Null
     * times and ids are left out. A pending ride keeps fare, km, min, its cost per km, acceptedAt
     * and localId, from which decode recomputes it.
     */
    fun encode(snapshot: RideLedgerSnapshot): Pair<String, String> {
        val completed = JSONArray()
        snapshot.completed.forEach { record ->
            completed.put(
                JSONObject()
                    .put("fare", record.fare)
                    .put("km", record.totalKm)
                    .put("min", record.totalMin)
                    .put("perKm", record.perKm)
                    .put("perHour", record.perHour)
                    .put("perMin", record.perMin)
                    .put("cost", record.estimatedCost)
                    .put("balance", record.estimatedBalance)
                    .put("grade", record.grade)
                    .apply {
                        record.completedAt?.let { put("completedAt", it) }
                        record.acceptedAt?.let { put("acceptedAt", it) }
                        record.recordId?.let { put("recordId", it) }
                    }
            )
        }
        val pending = JSONArray()
        snapshot.pending.forEach { accepted ->
            pending.put(
                JSONObject()
                    .put("fare", accepted.ride.fare)
                    .put("km", accepted.ride.totalKm)
                    .put("min", accepted.ride.totalMin)
                    .put("costKm", accepted.ride.estimatedCost / accepted.ride.totalKm)
                    .put("acceptedAt", accepted.acceptedAt)
                    .put("localId", accepted.localId)
            )
        }
        return completed.toString() to pending.toString()
    }

    fun decode(completedJson: String, pendingJson: String): RideLedgerSnapshot {
        val completed = run {
            val rows = JSONArray(completedJson)
            (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                TripResult(
                    row.getDouble("fare"),
                    row.getDouble("km"),
                    row.getDouble("min"),
                    row.getDouble("perKm"),
                    row.getDouble("perHour"),
                    row.getDouble("perMin"),
                    row.getDouble("cost"),
                    row.getDouble("balance"),
                    row.getString("grade"),
                    row.optLong("completedAt", 0L).takeIf { it > 0L },
                    row.optLong("acceptedAt", 0L).takeIf { it > 0L },
                    row.optString("recordId").ifBlank { null }
                ).also { record ->
                    require(
                        listOf(
                            record.fare, record.totalKm, record.totalMin,
                            record.perKm, record.perHour, record.perMin,
                            record.estimatedCost, record.estimatedBalance
                        ).all { it.isFinite() }
                    )
                    require(
                        record.fare > 0.0 &&
                            record.totalKm > 0.0 &&
                            record.totalMin > 0.0 &&
                            record.estimatedCost >= 0.0
                    )
                }
            }
        }
        val pending = run {
            val rows = JSONArray(pendingJson)
            (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                // Pending metrics are recomputed, not read. minKm and minHour are fixed here, and
                // costKm falls back to 0.68 when absent. A ride that evaluate rejects makes the
                // whole decode fail.
                val realized = TripCalculator.evaluate(
                    TripInput(row.getDouble("fare"), 0.0, row.getDouble("km"), 0.0, row.getDouble("min")),
                    DriverCriteria(minKm = 1.8, minHour = 50.0, costPerKm = row.optDouble("costKm", 0.68))
                ) ?: error("Invalid pending ride")
                AcceptedRide(
                    realized,
                    row.getLong("acceptedAt").also { require(it > 0L) },
                    row.optString("localId").takeIf { value -> value.isNotBlank() } ?: UUID.randomUUID().toString()
                )
            }
        }
        // Completed records without an id are skipped, but two records that share an id make
        // decode throw.
        val ids = completed.mapNotNull { value -> value.recordId }
        require(ids.size == ids.distinct().size)
        val localIds = pending.map { it.localId }
        // Pending localIds must be unique, because RideCompletion matches and removes pending
        // entries by localId.
        require(localIds.size == localIds.distinct().size)
        return RideLedgerSnapshot(completed, pending)
    }
}
