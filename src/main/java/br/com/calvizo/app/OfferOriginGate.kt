/*
 * Accepts an offer frame only when origin snapshots taken before and after it agree on one
 * supported package, provider and epoch, and the frame is recent.
 */
package br.com.calvizo.app

object OfferOriginGate {
    /**
     * Inclusive bound: a frame aged 3000 ms passes, while 3001 ms or a negative age fails.
     */
    const val MAX_FRAME_AGE_MS = 3_000L

    fun accepts(
        before: OfferOrigin,
        after: OfferOrigin,
        provider: String,
        frameAgeMs: Long,
    ): Boolean =
        before.status == OriginStatus.SUPPORTED &&
            after.status == OriginStatus.SUPPORTED &&
            before.epoch == after.epoch &&
            before.packageName == after.packageName &&
            OfferOrigin.providerForPackage(after.packageName) == provider &&
            before.provider == provider && after.provider == provider &&
            after.checkedAtElapsedMs >= before.checkedAtElapsedMs &&
            frameAgeMs in 0..MAX_FRAME_AGE_MS
}
