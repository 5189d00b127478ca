/*
 * Normalizes saved overlay choices: mode falls back to HORIZONTAL for a null or unknown value.
 * metrics keeps known metrics, drops repeats and fills up from the defaults, so it always returns
 * exactly four entries.
 */
package br.com.calvizo.app

object RydavoOverlaySettings {
    const val COMPACT = "o1"
    const val HORIZONTAL = "o2"
    const val SIMPLE = "o3"
    val modes = listOf(COMPACT, HORIZONTAL, SIMPLE)
    val defaultMetrics = listOf("perKm", "perHour", "totalMin", "estimatedCost")

    fun mode(saved: String?) = saved?.takeIf { it in modes } ?: HORIZONTAL

    fun metrics(saved: String?): List<String> {
        val parsed = saved
            .orEmpty()
            .split(',')
            .map { it.trim() }
            .filter { it in DisplayPreferences.allMetrics }
            .distinct()
            .take(4)
        // Because defaultMetrics has four distinct names, adding it always leaves at least four
        // distinct entries.
        return (parsed + defaultMetrics).distinct().take(4)
    }

    fun replaceMetric(current: List<String>, slot: Int, metric: String): List<String> {
        if (slot !in 0..3 || metric !in DisplayPreferences.allMetrics) return metrics(current.joinToString(","))
        val next = metrics(current.joinToString(",")).toMutableList()
        val existing = next.indexOf(metric)
        // Choosing a metric already shown swaps the two slots. For example, putting totalMin in
        // slot 0 of [perKm, perHour, totalMin, estimatedCost] gives [totalMin, perHour, perKm,
        // estimatedCost].
        if (existing >= 0) next[existing] = next[slot]
        next[slot] = metric
        return next
    }
}
