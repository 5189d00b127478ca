/*
 * A named expense amount tagged with its CostPeriod.
 */
package br.com.calvizo.app

data class BudgetExpense(val name: String, val amount: Double, val period: CostPeriod)
