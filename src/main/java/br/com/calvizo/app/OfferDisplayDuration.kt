/*
 * Parses a positive whole number of seconds and converts it to milliseconds, yielding null for
 * zero or values that would overflow Long.
 */
package br.com.calvizo.app

object OfferDisplayDuration {
    const val PREF_SECONDS = "overlay_display_seconds"

    fun parseSeconds(text: String): Long? {
        val trimmed = text.trim()
        // Rejects signs, decimals and inner spaces.
        if (!trimmed.matches(Regex("[0-9]+"))) return null
        val seconds = trimmed.toLongOrNull() ?: return null
        return if (millis(seconds) != null) seconds else null
    }

    fun millis(seconds: Long): Long? {
        if (seconds !in 1L..Long.MAX_VALUE / 1000L) return null
        return seconds * 1000L
    }
}
