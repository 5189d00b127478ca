/*
 * Tracks one countdown for the last shown key; remainingMs gives time left, null for another key,
 * or 0 once expired.
 */
package br.com.calvizo.app

class OfferDisplayWindow {
    private var entry: Entry? = null

    fun remainingMs(key: String, nowElapsed: Long): Long? {
        val current = entry ?: return null
        if (current.key != key) return null
        if (current.expired) return 0L
        // A clock before the start, or a full elapsed duration, latches expiry permanently; start
        // 1000 with duration 5000 returns 0 from 6000 on.
        if (nowElapsed < current.startedAt || nowElapsed - current.startedAt >= current.duration) {
            current.expired = true
            return 0L
        }
        return current.duration - (nowElapsed - current.startedAt)
    }

    fun shown(key: String, durationMs: Long, nowElapsed: Long): Long {
        require(key.isNotBlank())
        require(durationMs > 0L)
        require(nowElapsed >= 0L)
        // Re-showing the same key keeps the original start, even after expiry.
        if (entry?.key != key) {
            entry = Entry(
                key = key,
                startedAt = nowElapsed,
                duration = durationMs,
            )
        }
        return remainingMs(key, nowElapsed)!!
    }

    fun clear() {
        entry = null
    }

    private data class Entry(
        val key: String,
        val startedAt: Long,
        val duration: Long,
        var expired: Boolean = false,
    )
}
