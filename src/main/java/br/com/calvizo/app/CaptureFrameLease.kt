package br.com.calvizo.app

/** Permissão curta de leitura de frame, válida apenas para a época da captura em que foi emitida. */
class CaptureFrameLease internal constructor(internal val epoch: Long)
