/*
 * Builds semicolon-separated, CRLF-terminated history text with one header row and one row per
 * trip, in Portuguese unless the language is "en". Every cell, header included, passes through
 * escape. Numbers use two decimals with the pt-BR comma or the US point, and dates are formatted
 * in the caller's zone.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * CSV text for the trip history. Every value is quoted with embedded quotes
 * doubled, and leading formula characters receive a neutralizing apostrophe
 * so spreadsheet formulas cannot become executable.
 */
object TripHistoryCsv {
    private val ptBr: Locale = Locale.forLanguageTag("pt-BR")
    /**
     * Day/month/year with 24-hour time, used for both languages.
     */
    private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", ptBr)

    /**
     * No grouping, so 1234.5 becomes "1234,50", and the semicolon separator keeps the comma from
     * splitting the cell.
     */
    private fun decimal(value: Double): String = String.format(ptBr, "%.2f", value)

    private fun escape(value: String): String {
        // Checks the first non-blank character but prefixes the whole value, so " =SUM" becomes "'
        // =SUM". Negative numbers are prefixed too, so -3.2 exports as "'-3,20".
        val safe = if (value.trimStart().firstOrNull() in listOf('=', '+', '@', '-')) "'$value" else value
        // Quotes are doubled inside the wrapping quotes, so say "hi" becomes "say ""hi""".
        return "\"" + safe.replace("\"", "\"\"") + "\""
    }

    private fun date(timestamp: Long?, zone: ZoneId, english: Boolean): String {
        // Null or non-positive timestamps get the legacy label rather than an epoch date.
        if (timestamp == null || timestamp <= 0L) {
            return if (english) "Unknown date (legacy)" else "Data desconhecida (legado)"
        }
        return try {
            Instant.ofEpochMilli(timestamp).atZone(zone).format(formatter)
        } catch (_: Exception) {
            if (english) "Invalid date" else "Data inválida"
        }
    }

    fun export(
        trips: List<TripResult>,
        zone: ZoneId = ZoneId.systemDefault(),
        language: String = "pt",
    ): String {
        val english = language == "en"
        val headers = listOf(
            if (english) "Completed at" else "Conclusão",
            if (english) "Gross fare (BRL)" else "Valor bruto (R$)",
            if (english) "Total distance (km)" else "Distância total (km)",
            if (english) "Total time (min)" else "Tempo total (min)",
            if (english) "Gross per km" else "Bruto por km",
            if (english) "Gross per hour" else "Bruto por hora",
            if (english) "Gross per minute" else "Bruto por minuto",
            if (english) "Cost (BRL)" else "Custo (R$)",
            if (english) "Profit (BRL)" else "Lucro (R$)",
            if (english) "Grade" else "Classificação",
        )
        val rows = mutableListOf(headers.joinToString(";") { escape(it) })
        // Portuguese rows keep the stored grade text as is; English rows go through
        // DisplayPreferences.gradeLabel.
        trips.forEach { result ->
            rows += listOf(
                date(result.completedAt, zone, english),
                if (english) String.format(Locale.US, "%.2f", result.fare) else decimal(result.fare),
                if (english) String.format(Locale.US, "%.2f", result.totalKm) else decimal(result.totalKm),
                if (english) String.format(Locale.US, "%.2f", result.totalMin) else decimal(result.totalMin),
                if (english) String.format(Locale.US, "%.2f", result.perKm) else decimal(result.perKm),
                if (english) String.format(Locale.US, "%.2f", result.perHour) else decimal(result.perHour),
                if (english) String.format(Locale.US, "%.2f", result.perMin) else decimal(result.perMin),
                if (english) String.format(Locale.US, "%.2f", result.estimatedCost) else decimal(result.estimatedCost),
                if (english) String.format(Locale.US, "%.2f", result.estimatedBalance) else decimal(result.estimatedBalance),
                if (english) DisplayPreferences.gradeLabel(result.grade, language) else result.grade,
            ).joinToString(";") { escape(it) }
        }
        // The trailing CRLF ends the last row too, so an empty trip list still yields a terminated
        // header line.
        return rows.joinToString("\r\n") + "\r\n"
    }
}
