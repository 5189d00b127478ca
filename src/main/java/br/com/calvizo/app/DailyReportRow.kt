package br.com.calvizo.app

/** Uma corrida concluída no relatório do dia: posição (a partir de 1), corrida e total acumulado. */
data class DailyReportRow(
    val position: Int,
    val ride: TripResult,
    val runningTotal: Double,
) {
    val fare: Double get() = ride.fare
}
