/*
 * Five possible results of a card read, from READY through INCONSISTENT.
 */
package br.com.calvizo.app

enum class CardReadStatus {
    READY,
    NO_CARD,
    INCOMPLETE,
    AMBIGUOUS,
    INCONSISTENT,
}
