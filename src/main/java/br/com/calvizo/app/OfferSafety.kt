package br.com.calvizo.app

// Gates de segurança para o registro de corrida e o alerta de oferta. Demonstração e
// prévia de leitura nunca podem virar corrida; só análises reais (manual/capture) podem.
object OfferSafety {
    /** Verdadeiro para análises reais; demonstração e qualquer outra origem não entram em nada. */
    fun isRealSource(source: String?): Boolean = source == "manual" || source == "capture"

    /**
     * O motorista pode registrar (confirmar) a análise em uma corrida real: precisa existir
     * resultado, não ser uma demonstração e ser uma fonte real.
     */
    fun canRegister(result: TripResult?, isDemonstration: Boolean, source: String?): Boolean =
        result != null && !isDemonstration && isRealSource(source)

    /** Variante do gate de registro que não verifica a origem. */
    fun canRegister(result: TripResult?, isDemonstration: Boolean): Boolean =
        result != null && !isDemonstration

    /**
     * O alerta só pode ser exibido para oferta fresca de fonte real com resultado válido.
     */
    fun canPresentInOverlay(source: String?, fresh: Boolean, result: TripResult?): Boolean =
        isRealSource(source) && fresh && result != null
}
