/*
 * Applies one ride completion to a ledger snapshot without changing it. prepare checks the ids,
 * the pending entry and the realized metrics, then returns a status with either the current
 * snapshot or a new one that holds the finished record. Every rejection hands back the current
 * snapshot, so a caller can keep the returned snapshot whatever the status is.
 */
package br.com.calvizo.app

object RideCompletion {
    fun prepare(
        current: RideLedgerSnapshot,
        operationId: String,
        pendingId: String?,
        realized: TripResult,
        completedAt: Long
    ): CompletionOutcome {
        fun unchanged(status: CompletionStatus) = CompletionOutcome(status, current)
        // A given pendingId must be the same as operationId.
        if (operationId.isBlank() || pendingId != pendingId?.let { operationId }) return unchanged(CompletionStatus.INVALID)
        // Completing the same operationId again reports ALREADY_RECORDED and does not add a second
        // record.
        if (current.completed.any { it.recordId == operationId }) return unchanged(CompletionStatus.ALREADY_RECORDED)
        // Without a pendingId, an id that is still pending is refused, so that pending entry
        // cannot be left behind beside its record.
        if (pendingId == null && current.pending.any { it.localId == operationId }) return unchanged(CompletionStatus.INVALID)
        val pendingEntries = current.pending.filter { it.localId == pendingId }
        // Zero matches or several matches both fail, so exactly one pending entry is consumed.
        if (pendingId != null && pendingEntries.size != 1) return unchanged(CompletionStatus.PENDING_NOT_FOUND)
        val accepted = pendingEntries.singleOrNull()
        val realMetricsAreValid = listOf(
            realized.fare, realized.totalKm, realized.totalMin,
            realized.perKm, realized.perHour, realized.perMin,
            realized.estimatedCost, realized.estimatedBalance
        ).all { it.isFinite() }
        // An accepted ride also needs a positive acceptedAt that is no later than completedAt. For
        // example, acceptedAt 1000 with completedAt 900 gives INVALID.
        if (!realMetricsAreValid ||
            realized.fare <= 0.0 ||
            realized.totalKm <= 0.0 ||
            realized.totalMin <= 0.0 ||
            realized.estimatedCost < 0.0 ||
            completedAt <= 0L ||
            accepted != null && (accepted.acceptedAt <= 0L || accepted.acceptedAt > completedAt)) {
            return unchanged(CompletionStatus.INVALID)
        }
        // The record takes its acceptedAt from the pending entry, or null when there is none.
        val record = realized.copy(
            completedAt = completedAt,
            acceptedAt = accepted?.acceptedAt,
            recordId = operationId
        )
        // The record is appended and its pending entry is removed in the same new snapshot.
        return CompletionOutcome(
            CompletionStatus.APPLIED,
            RideLedgerSnapshot(
                current.completed + record,
                if (pendingId != null) current.pending.filterNot { it.localId == pendingId } else current.pending
            )
        )
    }
}
