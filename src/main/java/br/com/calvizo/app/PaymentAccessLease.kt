/*
 * Keeps a time-limited access grant built from server responses, each tied to a ticket from
 * beginCheck. Tickets at or below invalidatedThrough or above sequence are ignored, so clear and
 * reject void all earlier requests. Expiry runs on the caller's elapsed clock, while server times
 * only order responses.
 */
package br.com.calvizo.app

import java.time.Instant
import kotlin.math.min

internal class PaymentAccessLease(
    private val maximumMs: Long = 900_000L,
) {
    private var sequence = 0L
    private var invalidatedThrough = 0L
    /**
     * -1 marks no grant, which allows rejects.
     */
    private var receivedAt = -1L
    private var expiresAt = -1L
    private var latestServerTime: Long? = null
    /**
     * True when the newest server time gave no grant, so an active response at that same time is
     * dropped.
     */
    private var deniedAtLatestTime = false

    init {
        require(maximumMs in 1..900_000L)
    }

    @Synchronized
    fun beginCheck(): Long {
        sequence = Math.incrementExact(sequence)
        return sequence
    }

    @Synchronized
    fun clear() {
        // Voids a fresh ticket and every earlier one, discarding in-flight responses.
        invalidatedThrough = beginCheck()
        receivedAt = -1L
        expiresAt = -1L
        latestServerTime = null
        deniedAtLatestTime = false
    }

    /**
     * Applies a server response for [ticket]. Responses older than the latest accepted server time are
     * ignored; an active state grants a lease capped at [maximumMs] and shortened by the request latency.
     */
    @Synchronized
    fun accept(
        ticket: Long,
        state: PaymentAccountState,
        elapsedNow: Long,
        requestStartedAt: Long = elapsedNow,
    ) {
        if (ticket <= invalidatedThrough || ticket > sequence) return
        val observedTime = runCatching {
            state.validated()
            // A failed validation, a missing serverTime or a clock running backwards becomes a
            // rejection of this ticket.
            require(requestStartedAt >= 0 && elapsedNow >= requestStartedAt && state.serverTime != null)
            Instant.parse(state.serverTime!!).toEpochMilli()
        }.getOrElse {
            reject(ticket)
            return
        }
        val currentTime = latestServerTime
        // Example: after a denial at time 1000, an active response at 1000 is ignored, but an
        // inactive one applies.
        if (currentTime != null &&
            (observedTime < currentTime || observedTime == currentTime && deniedAtLatestTime && state.accessActive)
        ) return
        latestServerTime = observedTime
        receivedAt = -1L
        expiresAt = -1L
        // Denied first, so every early return below leaves no grant.
        deniedAtLatestTime = true
        if (!state.accessActive) return
        val remaining = runCatching {
            val accessEnd = Instant.parse(state.accessEndsAt!!).toEpochMilli()
            // Example: end 10:00:00, server time 09:50:00 and 2000 ms latency give 598000 ms; a
            // null end or overflow gives 0.
            Math.subtractExact(Math.subtractExact(accessEnd, observedTime), elapsedNow - requestStartedAt)
        }.getOrElse { 0L }
        if (remaining <= 0L) return
        val end = runCatching {
            // Example: elapsedNow 5000 and remaining 2000000 give expiresAt 905000 with the
            // default cap.
            Math.addExact(elapsedNow, min(maximumMs, remaining))
        }.getOrNull()
        if (end == null) return
        receivedAt = elapsedNow
        expiresAt = end
        deniedAtLatestTime = false
    }

    @Synchronized
    fun reject(ticket: Long) {
        if (ticket <= invalidatedThrough || ticket > sequence) return
        invalidatedThrough = ticket
        receivedAt = -1L
        expiresAt = -1L
        deniedAtLatestTime = true
    }

    @Synchronized
    fun allows(elapsedNow: Long): Boolean {
        // The window includes receivedAt and excludes expiresAt.
        return receivedAt >= 0L && elapsedNow >= receivedAt && elapsedNow < expiresAt
    }
}
