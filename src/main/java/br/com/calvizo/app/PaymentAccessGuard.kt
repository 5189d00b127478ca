/*
 * Process-wide front for one PaymentAccessLease that stamps every call with
 * SystemClock.elapsedRealtime, so all lease times share one monotonic clock. A caller takes a
 * Check before a request, then passes it to record or to reject.
 */
package br.com.calvizo.app

import android.os.SystemClock

object PaymentAccessGuard {
    private val lease = PaymentAccessLease()

    data class Check(
        val ticket: Long,
        val startedAt: Long,
    )

    /**
     * Fixed at false, so allowsCapture always returns true without consulting the lease.
     */
    val required: Boolean
        get() = false

    fun beginCheck(): Check {
        return Check(lease.beginCheck(), SystemClock.elapsedRealtime())
    }

    fun record(
        check: Check,
        state: PaymentAccountState,
    ) {
        lease.accept(check.ticket, state, SystemClock.elapsedRealtime(), check.startedAt)
    }

    fun reject(check: Check) {
        lease.reject(check.ticket)
    }

    fun clear() {
        lease.clear()
    }

    fun allowsCapture(): Boolean {
        return !required || lease.allows(SystemClock.elapsedRealtime())
    }
}
