/*
 * Keeps a session generation counter guarded by the instance monitor. A caller takes a snapshot of
 * the generation along with a read, then ifCurrent or invalidateIfCurrent act only if no
 * invalidate happened in between.
 */
package br.com.calvizo.app

internal class PaymentSessionGeneration {
    private var generation = 0L
    val refreshLock = Any()
    @Synchronized fun current() = generation
    @Synchronized fun <T> snapshot(read: () -> T) = generation to read()
    @Synchronized fun ifCurrent(expected: Long, action: () -> Unit): Boolean {
        if (expected != generation) return false
        action()
        return true
    }
    @Synchronized fun invalidate(action: () -> Unit): Long {
        // addExact throws on overflow rather than wrapping back to an earlier value.
        generation = Math.addExact(generation, 1L)
        action()
        return generation
    }
    @Synchronized fun invalidateIfCurrent(expected: Long, action: () -> Unit) {
        if (expected == generation) invalidate(action)
    }
}
