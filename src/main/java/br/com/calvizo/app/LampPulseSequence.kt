package br.com.calvizo.app

/**
 * Dois pulsos na luz selecionada em um segundo: apagada e acesa duas vezes, terminando acesa.
 */
object LampPulseSequence {
    const val DURATION_MS = 1_000L
    const val DIM_ALPHA = 0.2f

    /**
     * Dim during 0–249 ms and 500–749 ms, lit during 250–499 ms and from 750 ms on. Before the
     * start and after the end the lamp is lit.
     */
    fun alpha(elapsedMs: Long): Float =
        if (elapsedMs in 0 until DURATION_MS && (elapsedMs / 250L) % 2L == 0L) DIM_ALPHA else 1f
}
