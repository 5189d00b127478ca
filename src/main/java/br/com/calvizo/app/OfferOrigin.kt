package br.com.calvizo.app

/**
 * Estado do app em primeiro plano no instante da verificação. packageName e provider só vêm
 * preenchidos para SUPPORTED; epoch muda a cada troca que torna uma verificação anterior obsoleta.
 */
data class OfferOrigin(
    val status: OriginStatus,
    val packageName: String? = null,
    val provider: String? = null,
    val epoch: Long = 0L,
    val checkedAtElapsedMs: Long = 0L,
) {
    companion object {
        const val UBER_DRIVER_PACKAGE = "com.ubercab.driver"
        const val NINETY_NINE_DRIVER_PACKAGE = "com.app99.driver"

        /** "Uber" or "99" for those apps' driver packages, null for any other package. */
        fun providerForPackage(packageName: String?): String? = when (packageName) {
            UBER_DRIVER_PACKAGE -> "Uber"
            NINETY_NINE_DRIVER_PACKAGE -> "99"
            else -> null
        }
    }
}
