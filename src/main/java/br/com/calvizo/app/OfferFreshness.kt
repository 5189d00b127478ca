package br.com.calvizo.app

/**
 * Diz se uma oferta ainda é recente o bastante para alertar. O token é um instante em ms de epoch:
 * para a oferta manual, a hora em que foi salva (offer_updated_at); para a automática, o token de
 * apresentação do LiveOfferTracker.
 */
object OfferFreshness {
    /** An offer older than this no longer alerts; the overlay re-renders every minute to notice. */
    const val MAX_AGE_MS = 10 * 60_000L

    /**
     * A missing token (0 or less) and a token later than now are never fresh. Example: a token at
     * 1_000_000 is fresh up to now 1_600_000 and stale at 1_600_001.
     */
    fun isFresh(token: Long, nowMs: Long = System.currentTimeMillis()): Boolean =
        token > 0L && nowMs >= token && nowMs - token <= MAX_AGE_MS
}
