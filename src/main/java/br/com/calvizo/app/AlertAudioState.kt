/*
 * Immutable alert sound switches, where each change returns a copy.
 */
package br.com.calvizo.app

data class AlertAudioState(
    val master: Boolean,
    val green: Boolean,
    val red: Boolean,
    val voice: Boolean
) {
    val hasChannel: Boolean get() = green || red || voice
    val enabled: Boolean get() = master && hasChannel
    /**
     * Turning master on with no channel also enables green and red, so toggling from off always
     * ends enabled.
     */
    fun setMaster(on: Boolean): AlertAudioState = if (on && !hasChannel) copy(
        master = true, green = true, red = true
    ) else copy(master = on)
    fun toggle(): AlertAudioState = setMaster(!enabled)
}
