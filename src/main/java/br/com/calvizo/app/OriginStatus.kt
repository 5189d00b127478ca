/*
 * Enumerates seven origin states; the constants carry no fields or behaviour.
 */
package br.com.calvizo.app

enum class OriginStatus {
    SUPPORTED,
    UNKNOWN,
    UNSUPPORTED,
    AMBIGUOUS,
    ACCESS_REQUIRED,
    LOCKED,
    UNAVAILABLE
}
