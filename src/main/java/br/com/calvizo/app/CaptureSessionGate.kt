package br.com.calvizo.app

/**
 * Serializa o ciclo de vida de uma captura de tela. As aquisições de frame recebem leases curtos:
 * uma mudança de visibilidade ou início do reconfigurar revoga os leases já emitidos e impede novos
 * até o redimensionamento ser concluído.
 */
class CaptureSessionGate {
    private var closed = false
    private var visible = true
    private var pendingResize: Long? = null
    /**
     * A lease is valid only for the epoch it was issued in. Every increment invalidates all
     * earlier leases.
     */
    private var epoch = 1L
    private var nextResize = 0L

    @Synchronized fun acquire(): CaptureFrameLease? = if (readable()) CaptureFrameLease(epoch) else null
    @Synchronized fun accepts(lease: CaptureFrameLease): Boolean = readable() && lease.epoch == epoch

    @Synchronized fun setVisible(value: Boolean) {
        // Setting the same visibility again leaves epoch unchanged, so existing leases stay valid.
        if (!closed && visible != value) {
            visible = value
            epoch++
        }
    }

    /**
     * Returns null once closed. A newer call supersedes the older revision: completing the old one
     * returns false, and reads stay blocked.
     */
    @Synchronized fun beginResize(): Long? {
        if (closed) return null
        epoch++
        nextResize++
        pendingResize = nextResize
        return nextResize
    }

    @Synchronized fun isCurrentResize(revision: Long): Boolean =
        !closed && pendingResize == revision

    @Synchronized fun completeResize(revision: Long): Boolean {
        if (!isCurrentResize(revision)) return false
        pendingResize = null
        return true
    }

    @Synchronized fun close() {
        if (!closed) {
            closed = true
            epoch++
            pendingResize = null
        }
    }

    private fun readable(): Boolean = !closed && visible && pendingResize == null
}
