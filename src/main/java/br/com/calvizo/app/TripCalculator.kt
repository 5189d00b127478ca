package br.com.calvizo.app

object TripCalculator {
    /**
     * Returns null instead of throwing whenever an input or a derived value is unusable.
     */
    fun evaluate(input: TripInput, criteria: DriverCriteria): TripResult? {
        // Reject non-finite or negative input. Zero remains valid because it
        // is not negative.
        val finiteAndNotNegative = listOf(
            input.fare,
            input.pickupKm,
            input.rideKm,
            input.pickupMin,
            input.rideMin,
            criteria.minKm,
            criteria.minHour,
            criteria.costPerKm,
        ).all { it.isFinite() && it >= 0.0 }
        if (!finiteAndNotNegative) return null

        // A sum of finite values can still overflow, so it is checked again below.
        val totalKm = input.pickupKm + input.rideKm
        val totalMin = input.pickupMin + input.rideMin

        // Every denominator must be finite and strictly positive, and the fare
        // must be positive.
        val safeKm = totalKm.takeIf {
            it.isFinite() && it > 0.0
        } ?: return null
        val safeMin = totalMin.takeIf {
            it.isFinite() && it > 0.0
        } ?: return null
        // A fare of zero passes the first check but is rejected here.
        if (input.fare <= 0.0) return null

        val perKm = input.fare / safeKm
        val perMin = input.fare / safeMin
        val perHour = perMin * 60.0
        val estimatedCost = totalKm * criteria.costPerKm
        val estimatedBalance = input.fare - estimatedCost

        // Every public result must be finite: a positive but extreme input
        // can still overflow to infinity.
        val resultMetrics = listOf(
            perKm,
            perMin,
            perHour,
            estimatedCost,
            estimatedBalance,
        )
        if (resultMetrics.any { !it.isFinite() }) return null

        // A minimum that is not configured (zero) counts as met.
        val kmRatio = if (criteria.minKm > 0.0) perKm / criteria.minKm else 1.0
        val hourRatio = if (criteria.minHour > 0.0) perHour / criteria.minHour else 1.0
        val ratio = minOf(kmRatio, hourRatio)

        if (ratio.isNaN()) return null

        val classification = when {
            ratio >= 1.0 -> "BOA"
            ratio >= 0.8 -> "ATENÇÃO"
            else -> "RUIM"
        }

        return TripResult(
            fare = input.fare,
            totalKm = totalKm,
            totalMin = totalMin,
            perKm = perKm,
            perHour = perHour,
            perMin = perMin,
            estimatedCost = estimatedCost,
            estimatedBalance = estimatedBalance,
            grade = classification,
        )
    }
}
