/*
 * Holds four fixed cost examples, each a CostExample of six numbers plus a TripInput of five
 * numbers.
 */
package br.com.calvizo.app

object DriverCostGuide {
    val examples = listOf(
        CostExample(6.0, 12.0, 0.12, 0.04, 600.0, 3000.0, TripInput(24.0, 2.0, 10.0, 5.0, 20.0)),
        CostExample(6.0, 10.0, 0.15, 0.05, 900.0, 3000.0, TripInput(36.0, 3.0, 15.0, 8.0, 32.0)),
        CostExample(4.0, 8.0, 0.10, 0.04, 300.0, 3000.0, TripInput(9.0, 2.0, 5.0, 7.0, 13.0)),
        CostExample(6.0, 10.0, 0.20, 0.10, 1200.0, 3000.0, TripInput(12.0, 4.0, 6.0, 10.0, 15.0))
    )
}
