package br.com.calvizo.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Fechamento do dia de trabalho: corridas concluídas na data, contagem de
 * corridas aceitas e totais de km, tempo, valor e custo.
 */
object DailyReport {

    /** O instante (ms de epoch) cai em `date` no fuso `zone`. */
    private fun Long?.onDate(date: LocalDate, zone: ZoneId): Boolean =
        this != null && this > 0L &&
            Instant.ofEpochMilli(this).atZone(zone).toLocalDate() == date

    /**
     * Fecha o dia: as corridas concluídas neste `date` (com valor, km e tempo
     * válidos) entram na conta de valores; o contador de aceitas soma as
     * concluídas e as pendentes aceitas neste `date`.
     */
    fun ofDay(
        completedRides: List<TripResult>,
        pendingRides: List<AcceptedRide>,
        date: LocalDate,
        zone: ZoneId,
    ): DailyReportSummary {
        val completed = completedRides
            .filter {
                // Skips rides with no positive completedAt, a non-finite or negative fare, or zero
                // km or minutes.
                it.completedAt.onDate(date, zone) &&
                    it.fare.isFinite() && it.fare >= 0 &&
                    it.totalKm.isFinite() && it.totalKm > 0 &&
                    it.totalMin.isFinite() && it.totalMin > 0
            }
            .sortedBy { it.completedAt } // mais antiga primeiro

        val pendingCount = pendingRides.count { it.acceptedAt.onDate(date, zone) }
        val empreendidas = completed.size
        // Completed rides accepted today count even if filtered out above, so aceitas may exceed
        // empreendidas plus pending.
        val aceitas = completedRides.count { it.acceptedAt.onDate(date, zone) } + pendingCount

        var running = 0.0
        // Running total in completion order: fares 20 then 15 give rows 1 and 2 with 20 and 35.
        val rows = completed.mapIndexed { i, r ->
            running += r.fare
            DailyReportRow(i + 1, r, running)
        }

        val km = completed.sumOf { it.totalKm }
        val min = completed.sumOf { it.totalMin }
        // Negative cost estimates count as zero.
        val cost = completed.sumOf { it.estimatedCost.coerceAtLeast(0.0) }
        val valor = completed.sumOf { it.fare }

        return DailyReportSummary(
            aceitas,
            pendingCount,
            empreendidas,
            km,
            min,
            valor,
            cost,
            if (km > 0) valor / km else 0.0,
            if (min > 0) valor / min * 60.0 else 0.0,
            rows,
        )
    }
}
