/*
 * Lists the three activity changes an OriginEvent can report: resumed, paused, stopped.
 */
package br.com.calvizo.app

enum class OriginEventKind {
    RESUMED,
    PAUSED,
    STOPPED
}
