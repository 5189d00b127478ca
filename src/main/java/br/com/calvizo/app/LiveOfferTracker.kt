package br.com.calvizo.app

/**
 * Decide qual oferta está em exibição a partir das leituras sucessivas. Uma leitura sem oferta
 * mantém a oferta atual; a segunda seguida a retira, então um frame perdido não apaga o cartão.
 */
class LiveOfferTracker {
    var active: LiveOffer? = null
        private set
    /**
     * Time (epoch ms) the active offer was first shown, 0 when nothing is shown. Each new
     * presentation gets a token larger than every earlier one, so it alerts once.
     */
    var presentationToken = 0L
        private set
    private var lastToken = 0L
    private var misses = 0

    /** Returns the offer shown after this reading, or null when none is shown. */
    fun observe(candidate: LiveOffer?, nowMs: Long = System.currentTimeMillis()): LiveOffer? {
        if (candidate == null) {
            if (active == null || ++misses < 2) return active
            reset()
            return null
        }
        misses = 0
        // A re-read of the same offer keeps its token; another offer is a new presentation.
        if (candidate.fingerprint != active?.fingerprint) {
            presentationToken = maxOf(nowMs, lastToken + 1)
            lastToken = presentationToken
        }
        active = candidate
        return candidate
    }

    fun reset() {
        active = null
        presentationToken = 0L
        misses = 0
    }
}
