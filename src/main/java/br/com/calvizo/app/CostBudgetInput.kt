/*
 * Monthly budget inputs: distance, work time, fuel price and economy, expenses.
 */
package br.com.calvizo.app

data class CostBudgetInput(
  val kmPerMonth: Double,
  val workDaysPerMonth: Double,
  val hoursPerWorkDay: Double,

  val fuelPricePerLitre: Double,
  val kmPerLitre: Double,

  val expenses: List<BudgetExpense>,
)
