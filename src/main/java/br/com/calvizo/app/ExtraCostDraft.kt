/*
 * Editable entry kept as raw strings, defaulting to empty with CostPeriod.MONTH.
 */
package br.com.calvizo.app

data class ExtraCostDraft(
    val name: String = "",
    val value: String = "",
    val period: CostPeriod = CostPeriod.MONTH
)
