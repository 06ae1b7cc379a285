/*
 * Holds the Compose Offset points needed to draw one dimension annotation: the source segment, the
 * dimension line, two extension lines, two wings per arrowhead and the label center.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.geometry.Offset

internal data class DimensionGeometry(
    val sourceStart: Offset,
    val sourceEnd: Offset,
    val dimensionStart: Offset,
    val dimensionEnd: Offset,
    val startExtensionStart: Offset,
    val startExtensionEnd: Offset,
    val endExtensionStart: Offset,
    val endExtensionEnd: Offset,
    val startArrowWingA: Offset,
    val startArrowWingB: Offset,
    val endArrowWingA: Offset,
    val endArrowWingB: Offset,
    val labelCenter: Offset
)
