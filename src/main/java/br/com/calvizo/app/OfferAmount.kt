package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode

/** Converte o valor de uma oferta em centavos inteiros. */
object OfferAmount {
    /** R$ 999.999,99, the largest amount the readers accept (six whole digits). */
    const val MAX_CENTS = 99_999_999L

    /**
     * Rounds half up to whole cents: 18.5 gives 1850. Non-finite values, values that round to zero
     * or less, and values over MAX_CENTS give null.
     */
    fun cents(value: Double): Long? {
        if (!value.isFinite() || value <= 0.0) return null
        val cents = BigDecimal.valueOf(value).movePointRight(2).setScale(0, RoundingMode.HALF_UP)
        if (cents > BigDecimal.valueOf(MAX_CENTS)) return null
        return cents.toLong().takeIf { it > 0L }
    }
}
