package br.com.calvizo.app

/**
 * Result of submitting a trip-completion event, with the ledger snapshot that followed it.
 */
data class CompletionOutcome(
    val status: CompletionStatus,
    val snapshot: RideLedgerSnapshot,
)
