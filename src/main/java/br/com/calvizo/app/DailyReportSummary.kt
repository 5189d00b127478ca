/*
 * Immutable totals for one daily report: counts, distance, time, money figures and per-row detail.
 */
package br.com.calvizo.app

data class DailyReportSummary(
    val accepted: Int,
    val pending: Int,
    val completed: Int,
    val km: Double,
    val minutes: Double,
    val gross: Double,
    val cost: Double,
    val perKm: Double,
    val perHour: Double,
    val rows: List<DailyReportRow>
)
