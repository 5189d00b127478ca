package br.com.calvizo.app

/** Um exemplo numérico do cálculo de custo por km aplicado a uma oferta. */
data class CostExample(
  val fuelPrice: Double,
  val kmPerLitre: Double,
  val maintenancePerKm: Double,
  val tyresPerKm: Double,
  val monthlyFixed: Double,
  val monthlyKm: Double,
  val offer: TripInput,
) {
  /**
   * Example: fuel at 6.00 with 12 km per litre gives 0.50 per km.
   */
  val fuelPerKm get() = fuelPrice / kmPerLitre
  val fixedPerKm get() = monthlyFixed / monthlyKm
  val costPerKm get() = fuelPerKm + maintenancePerKm + tyresPerKm + fixedPerKm
  /**
   * Throws IllegalArgumentException when evaluate returns null for this offer.
   */
  fun result() = requireNotNull(TripCalculator.evaluate(offer, DriverCriteria(0.0, 0.0, costPerKm)))
}
