/*
 * Tracks which package and activity pairs are in the foreground from lifecycle events, and reports
 * that as an OfferOrigin. apply takes events and drops out-of-order ones, reset clears everything,
 * and snapshot reads the current set. The epoch rises on every foreground change, so two snapshots
 * with equal epochs saw no change between them.
 */
package br.com.calvizo.app

class OfferOriginState {
    private var epoch = 0L
    private val resumed = linkedSetOf<Pair<String, String?>>()
    private val lastEvents = linkedMapOf<Pair<String, String?>, Long>()
    /**
     * Time of the latest package-wide close; later events for that package with an older timestamp
     * are ignored.
     */
    private val packageClosedAt = linkedMapOf<String, Long>()

    fun apply(event: OriginEvent) {
        if (event.packageName.isBlank()) return
        val key = event.packageName to event.activity
        val previousEventAt = lastEvents[key] ?: Long.MIN_VALUE
        val packageClosedBoundary = packageClosedAt[event.packageName] ?: Long.MIN_VALUE
        // Equal timestamps pass, so a second event at the same instant still applies.
        if (event.atMs < maxOf(previousEventAt, packageClosedBoundary)) return
        lastEvents[key] = event.atMs
        val before = resumed.toSet()
        when (event.kind) {
            OriginEventKind.RESUMED -> resumed.add(key)
            OriginEventKind.PAUSED,
            OriginEventKind.STOPPED,
            -> {
                if (event.activity == null) {
                    packageClosedAt[event.packageName] = event.atMs
                    // A package-level close only drops this package's activities whose last
                    // event is not newer than the close.
                    resumed.removeAll {
                        it.first == event.packageName &&
                            (lastEvents[it] ?: Long.MIN_VALUE) <= event.atMs
                    }
                } else {
                    resumed.remove(key)
                }
            }
        }
        // A newer RESUMED of a pair that is already resumed also bumps the epoch: A resumed at 100
        // and again at 200 gives two bumps.
        if (resumed != before || (event.kind == OriginEventKind.RESUMED && event.atMs > previousEventAt)) epoch++
    }

    /**
     * The epoch is bumped rather than zeroed, so a snapshot from before the reset never matches
     * one taken after it.
     */
    fun reset() {
        resumed.clear()
        lastEvents.clear()
        packageClosedAt.clear()
        epoch++
    }

    /**
     * A blocked status overrides everything else; otherwise only exactly one resumed pair whose
     * package maps to a provider yields SUPPORTED.
     */
    fun snapshot(checkedAtElapsedMs: Long, blocked: OriginStatus? = null): OfferOrigin =
        when {
            blocked != null -> OfferOrigin(blocked, epoch = epoch, checkedAtElapsedMs = checkedAtElapsedMs)
            resumed.isEmpty() -> OfferOrigin(OriginStatus.UNKNOWN, epoch = epoch, checkedAtElapsedMs = checkedAtElapsedMs)
            resumed.size != 1 -> OfferOrigin(OriginStatus.AMBIGUOUS, epoch = epoch, checkedAtElapsedMs = checkedAtElapsedMs)
            else -> {
                val packageName = resumed.single().first
                val provider = OfferOrigin.providerForPackage(packageName)
                if (provider == null) {
                    OfferOrigin(OriginStatus.UNSUPPORTED, epoch = epoch, checkedAtElapsedMs = checkedAtElapsedMs)
                } else {
                    OfferOrigin(OriginStatus.SUPPORTED, packageName, provider, epoch, checkedAtElapsedMs)
                }
            }
        }
}
