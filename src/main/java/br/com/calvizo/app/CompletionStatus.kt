/*
 * Four possible results of submitting a completion event, held by CompletionOutcome.
 */
package br.com.calvizo.app

enum class CompletionStatus {
    APPLIED,
    ALREADY_RECORDED,
    INVALID,
    PENDING_NOT_FOUND,
}
