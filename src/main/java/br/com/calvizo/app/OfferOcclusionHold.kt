package br.com.calvizo.app

/**
 * Mantém a oferta exibida enquanto só a própria janela dela está coberta, dentro do tempo de
 * exibição. Os instantes são de SystemClock.elapsedRealtime.
 */
class OfferOcclusionHold {
    private var fingerprint: String? = null
    private var presentedAt = 0L
    private var durationMs = 0L
    private var obscured = false

    /**
     * Called for every read that sees the offer. The same fingerprint keeps its first time, so
     * re-reads never extend the hold; a visible read ends the covered state.
     */
    fun presented(fingerprint: String, durationMs: Long, now: Long) {
        if (this.fingerprint != fingerprint) {
            this.fingerprint = fingerprint
            presentedAt = now
        }
        this.durationMs = durationMs
        obscured = false
    }

    fun withdrawn() {
        fingerprint = null
        obscured = false
    }

    /** True when the covered offer is the one held and its display time has not run out. */
    fun onObscured(fingerprint: String?, now: Long): Boolean {
        if (!within(fingerprint, now)) return false
        obscured = true
        return true
    }

    /** True while the held offer is covered and within its display time. */
    fun isHolding(fingerprint: String?, now: Long): Boolean = obscured && within(fingerprint, now)

    private fun within(fingerprint: String?, now: Long): Boolean =
        fingerprint != null && fingerprint == this.fingerprint &&
            now >= presentedAt && now - presentedAt < durationMs
}
