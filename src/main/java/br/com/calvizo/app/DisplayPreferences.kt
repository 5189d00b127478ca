/*
 * Validates and normalizes display settings, and decides when offer grades trigger visual pulses
 * or jingles. Metric lists are parsed from a comma-separated string and kept within known ids and
 * a five-item cap. Numeric settings are clamped, and unknown strings fall back to fixed defaults.
 * Grade strings "BOA", "ATENÇÃO", "RUIM" and "PENDENTE" drive labels and alerts.
 */
package br.com.calvizo.app

object DisplayPreferences {
    private const val MAX_METRICS = 5

    val allMetrics = listOf(
        "perKm",
        "perHour",
        "perMin",
        "totalKm",
        "totalMin",
        "fare",
        "estimatedCost",
        "estimatedBalance"
    )

    val defaultMetrics = listOf("perKm", "perHour", "perMin")
    val allowedCardColors = listOf("charcoal", "emerald", "mint", "black")
    val allowedFontStyles = listOf("regular", "semibold", "bold")

    /**
     * Null gives [""], which is filtered out, so it falls back to defaults. "perKm, perKm ,foo"
     * becomes ["perKm"]. Filtering happens before take, so unknown ids never use up one of the
     * five slots.
     */
    fun sanitizeMetrics(saved: String?): List<String> {
        val metrics = saved
            .orEmpty()
            .split(',')
            .map { it.trim() }
            .distinct()
            .filter { it in allMetrics }
            .take(MAX_METRICS)
        return metrics.ifEmpty { defaultMetrics }
    }

    /**
     * Unknown ids leave the list unchanged. Enabling a sixth id is a no-op because take(5) drops
     * it. Disabling the last remaining metric returns current, so the list never becomes empty
     * through this call.
     */
    fun allowMetricUpdate(current: List<String>, id: String, enabled: Boolean): List<String> {
        if (id !in allMetrics) return current
        val updated = if (enabled) {
            (current + id).distinct().take(MAX_METRICS)
        } else {
            current.filterNot { it == id }
        }
        return updated.ifEmpty { current }
    }

    fun overlayTransparency(value: Int): Int = value.coerceIn(0, 60)

    /**
     * The clamp keeps alpha between 102 and 255; for example, 20 gives 255*80/100.0 = 204.
     */
    fun panelAlpha(value: Int): Int =
        (255 * (100 - overlayTransparency(value)) / 100.0).toInt()

    /**
     * Null or any other value falls back to the light theme; language likewise falls back to "pt".
     */
    fun theme(value: String?): String = if (value == "dark") "dark" else "light"

    fun language(value: String?): String = if (value == "en") "en" else "pt"

    /**
     * Any language other than "en" returns the grade unchanged; unrecognized grades in English
     * show "UNAVAILABLE".
     */
    fun gradeLabel(grade: String, language: String): String = when (language) {
        "en" -> when (grade) {
            "BOA" -> "GOOD OFFER"
            "RUIM" -> "POOR OFFER"
            "ATENÇÃO" -> "REVIEW OFFER"
            "PENDENTE" -> "SET CRITERIA"
            else -> "UNAVAILABLE"
        }
        else -> grade
    }

    /**
     * Null is not in the list, so it yields "charcoal"; orEmpty only satisfies nullability.
     */
    fun cardColor(value: String?): String =
        if (value in allowedCardColors) value.orEmpty() else "charcoal"

    fun fontStyle(value: String?): String =
        if (value in allowedFontStyles) value.orEmpty() else "semibold"

    fun fontSizeSp(value: Int): Int = value.coerceIn(12, 20)

    fun jingleVolume(value: Int): Int = value.coerceIn(0, 100)

    fun shouldPulse(
        grade: String?,
        isFresh: Boolean,
        sourceValid: Boolean,
        token: Long,
        lastToken: Long,
        green: Boolean,
        yellow: Boolean,
        red: Boolean
    ): Boolean {
        // The token must be positive and strictly newer than lastToken, so the same offer never
        // pulses twice.
        if (!isFresh || !sourceValid || token <= 0L || token <= lastToken) return false
        return when (grade) {
            "BOA" -> green
            "ATENÇÃO" -> yellow
            "RUIM" -> red
            else -> false
        }
    }

    fun shouldJingle(
        grade: String?,
        isFresh: Boolean,
        offerToken: Long,
        previousToken: Long,
        greenEnabled: Boolean,
        redEnabled: Boolean
    ): Boolean {
        // Unlike shouldPulse, this ignores sourceValid and has no case for "ATENÇÃO".
        if (!isFresh || offerToken <= 0L || offerToken <= previousToken) return false
        return (grade == "BOA" && greenEnabled) || (grade == "RUIM" && redEnabled)
    }

    fun shouldPulseGreen(
        grade: String?,
        isFresh: Boolean,
        sourceValid: Boolean,
        token: Long,
        lastToken: Long,
        enabled: Boolean
    ): Boolean {
        return enabled && grade == "BOA" && isFresh && sourceValid && token > 0L && token > lastToken
    }

    /**
     * Unknown ids are returned as-is through the early return inside the when.
     */
    fun label(id: String, language: String): String {
        val pair = when (id) {
            "perKm" -> "R$/km" to "BRL/km"
            "perHour" -> "R$/hora" to "BRL/hour"
            "perMin" -> "R$/min" to "BRL/min"
            "totalKm" -> "Distância" to "Distance"
            "totalMin" -> "Tempo" to "Duration"
            "fare" -> "Valor bruto" to "Gross fare"
            "estimatedCost" -> "Custo" to "Cost"
            "estimatedBalance" -> "Lucro" to "Profit"
            else -> return id
        }
        return if (language == "en") pair.second else pair.first
    }
}
