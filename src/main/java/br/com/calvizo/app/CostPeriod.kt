/*
 * Spans a cost value can refer to: year, month, work day.
 */
package br.com.calvizo.app

enum class CostPeriod {
    YEAR,
    MONTH,
    WORK_DAY,
}
