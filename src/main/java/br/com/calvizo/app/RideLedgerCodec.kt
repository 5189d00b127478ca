package br.com.calvizo.app

import org.json.JSONArray
import java.util.UUID

object RideLedgerCodec {
    /**
     * Any malformed or out-of-range row throws, failing the whole decode rather than skipping that
     * row.
     */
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
                    // These are the same bounds RideCompletion enforces before it writes a record.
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
                // Pending rows are recomputed from fare, km, min and costKm. The other inputs are
                // zero, and costKm falls back to 0.68 when absent.
                val realized = TripCalculator.evaluate(
                    TripInput(row.getDouble("fare"), 0.0, row.getDouble("km"), 0.0, row.getDouble("min")),
                    DriverCriteria(minPerKm = 1.8, minPerHour = 50.0, costPerKm = row.optDouble("costKm", 0.68))
                ) ?: error("Invalid pending ride")
                AcceptedRide(
                    realized,
                    row.getLong("acceptedAt").also { require(it > 0L) },
                    row.optString("localId").takeIf { value -> value.isNotBlank() } ?: UUID.randomUUID().toString()
                )
            }
        }
        val ids = completed.mapNotNull { value -> value.recordId }
        require(ids.size == ids.distinct().size)
        val localIds = pending.map { it.localId }
        require(localIds.size == localIds.distinct().size)
        return RideLedgerSnapshot(completed, pending)
    }
}
