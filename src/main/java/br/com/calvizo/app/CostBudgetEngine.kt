/*
 * Validates the cost input, converts each expense to a monthly amount and adds the fuel cost. It
 * then divides that monthly total by the month's work hours and by its kilometres, returning null
 * for any invalid or non-finite figure.
 */
package br.com.calvizo.app

/**
 * Turns the operator's cost structure into monthly, hourly and per-kilometre cost figures.
 */
object CostBudgetEngine {
    /** Null on invalid input or when any input or result is not a finite (non-negative) figure. */
    fun calculate(input: CostBudgetInput): CostBudgetTotals? {
        val raw = listOf(input.kmPerMonth, input.workDaysPerMonth, input.hoursPerWorkDay,
            input.fuelPricePerLitre, input.kmPerLitre)
        // NaN must be rejected here, because every comparison with NaN is false and it would slip
        // past the range checks below.
        if (raw.any { it.isInfinite() || it.isNaN() || it < 0.0 }) return null
        // kmPerLitre may be zero only when the fuel price is zero; otherwise the fuel cost would
        // divide by zero.
        if (input.kmPerMonth <= 0.0 || input.workDaysPerMonth <= 0.0 ||
            input.workDaysPerMonth > 31.0 || input.hoursPerWorkDay <= 0.0 ||
            input.hoursPerWorkDay > 24.0 ||
            input.fuelPricePerLitre > 0.0 && input.kmPerLitre <= 0.0
        ) return null
        if (input.expenses.any { it.amount.isInfinite() || it.amount.isNaN() || it.amount < 0.0 }) return null
        val hours = input.workDaysPerMonth * input.hoursPerWorkDay
        // For example, 6.0 per litre at 12 km per litre over 3000 km gives 0.5 × 3000 = 1500.
        val fuel = if (input.fuelPricePerLitre == 0.0) 0.0
        else input.fuelPricePerLitre / input.kmPerLitre * input.kmPerMonth
        val fixed = input.expenses.sumOf {
            when (it.period) {
                CostPeriod.YEAR -> it.amount / 12.0
                CostPeriod.MONTH -> it.amount
                CostPeriod.WORK_DAY -> it.amount * input.workDaysPerMonth
            }
        }
        val monthly = fuel + fixed
        val perHour = monthly / hours
        val perKm = monthly / input.kmPerMonth
        // Finite but huge inputs can still overflow to infinity in these sums and products, so the
        // results are rechecked.
        if (listOf(hours, fuel, fixed, monthly, perHour, perKm).any { it.isInfinite() || it.isNaN() }) return null
        return CostBudgetTotals(fuel, fixed, monthly, hours, perHour, perKm)
    }
}
