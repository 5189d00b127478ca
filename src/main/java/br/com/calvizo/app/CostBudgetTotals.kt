/*
 * Monthly fuel, expenses, total and hours, with cost per hour and km.
 */
package br.com.calvizo.app

data class CostBudgetTotals(
  val monthlyFuel: Double,
  val monthlyExpenses: Double,
  val totalPerMonth: Double,
  val hoursPerMonth: Double,
  val costPerHour: Double,
  val costPerKm: Double,
)
