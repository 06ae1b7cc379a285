/*
 * Holds the measured length and signed deltas in raw pixels and display units, and formats width,
 * height and length labels to one decimal. The width and height labels use absolute values, so
 * direction is dropped.
 */
package dev.talratia.app.ui.main

import kotlin.math.abs

internal data class MeasurementSummary(
    val lengthPx: Float,
    val lengthDp: Float,
    val deltaXPx: Float,
    val deltaYPx: Float,
    val deltaXDp: Float,
    val deltaYDp: Float,
    val unitLabel: String
) {
    val horizontalLabel: String
        get() = "W ${formatMeasurement(abs(deltaXDp))} $unitLabel"

    val verticalLabel: String
        get() = "H ${formatMeasurement(abs(deltaYDp))} $unitLabel"

    val totalLabel: String
        get() = "L ${formatMeasurement(lengthDp)} $unitLabel"
}
