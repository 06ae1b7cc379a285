/*
 * Turns two image-space points into measurement numbers and into the geometry of a drafting-style
 * dimension annotation. buildMeasurementSummary computes the length and signed deltas, and passes
 * each through displayDistance, which divides by density unless the density is effectively 1.
 * formatMeasurement renders such values to one decimal. buildDimensionGeometry separately derives
 * an offset dimension line, extension lines, tick wings and a label anchor from the same points,
 * all scaled by unitScale.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.min

internal fun buildMeasurementSummary(
    start: Offset,
    end: Offset,
    imageDensity: Float
): MeasurementSummary {
    val density = imageDensity.takeIf { it > 0f } ?: 1f
    val lengthPx = (end - start).getDistance()
    val deltaXPx = end.x - start.x
    val deltaYPx = end.y - start.y
    // The label is px when density is 1 within tolerance, matching displayDistance returning raw
    // pixels then; a zero or negative density was already replaced by 1.
    val unitLabel = if (abs(density - 1f) < 0.00001f) "px" else "dp"

    return MeasurementSummary(
        lengthPx = lengthPx,
        lengthDp = displayDistance(lengthPx, density),
        deltaXPx = deltaXPx,
        deltaYPx = deltaYPx,
        deltaXDp = displayDistance(deltaXPx, density),
        deltaYDp = displayDistance(deltaYPx, density),
        unitLabel = unitLabel
    )
}

internal fun displayDistance(px: Float, density: Float): Float {
    val safeDensity = density.takeIf { it > 0f } ?: 1f
    // For example, 30 px at density 2.0 gives 15, while at density 1.0 the 30 passes through
    // unchanged.
    return if (abs(safeDensity - 1f) < 0.00001f) px else px / safeDensity
}

internal fun formatMeasurement(value: Float): String = "%.1f".format(value)

internal fun buildDimensionGeometry(
    start: Offset,
    end: Offset,
    unitScale: Float = 1f
): DimensionGeometry? {
    val vector = end - start
    val length = vector.getDistance()
    // Points under 0.001 apart yield no geometry, which also keeps the division by length below
    // away from zero.
    if (length < 0.001f) {
        return null
    }

    val safeUnitScale = unitScale.takeIf { it > 0f } ?: 1f
    val axis = vector / length
    // Orient the direction consistently so the dimension line always sits on the same side,
    // regardless of the order in which the two points were placed.
    val canonicalAxis = if (axis.x < 0f || (abs(axis.x) < 0.00001f && axis.y < 0f)) {
        -axis
    } else {
        axis
    }

    // Rotates the axis a quarter turn; an axis of (1,0) gives (0,-1), so the dimension line sits
    // above the segment in y-down screen coordinates.
    val outward = Offset(x = canonicalAxis.y, y = -canonicalAxis.x)
    val offset = 20f * safeUnitScale
    val extensionGap = 3f * safeUnitScale
    val extensionOvershoot = 5f * safeUnitScale
    // Ticks are capped at 35% of the length, so a 10 px segment gets 3.5 px ticks.
    val tickLength = min(8f * safeUnitScale, length * 0.35f)
    val tickHalfWidth = min(3.5f * safeUnitScale, tickLength * 0.45f)
    val dimensionStart = start + outward * offset
    val dimensionEnd = end + outward * offset

    return DimensionGeometry(
        sourceStart = start,
        sourceEnd = end,
        dimensionStart = dimensionStart,
        dimensionEnd = dimensionEnd,
        startExtensionStart = start + outward * extensionGap,
        startExtensionEnd = start + outward * (offset + extensionOvershoot),
        endExtensionStart = end + outward * extensionGap,
        endExtensionEnd = end + outward * (offset + extensionOvershoot),
        startArrowWingA = dimensionStart + axis * tickLength + outward * tickHalfWidth,
        startArrowWingB = dimensionStart + axis * tickLength - outward * tickHalfWidth,
        endArrowWingA = dimensionEnd - axis * tickLength + outward * tickHalfWidth,
        endArrowWingB = dimensionEnd - axis * tickLength - outward * tickHalfWidth,
        labelCenter = ((dimensionStart + dimensionEnd) / 2f) + outward * (10f * safeUnitScale)
    )
}
