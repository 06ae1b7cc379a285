package dev.talratia.app.ui.main

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal class RecordingVideoMeasurePolicy(
    private val showRecording: Boolean,
    private val showVideo: Boolean,
) : MeasurePolicy {
    /**
     * Requires at least one child; first() throws NoSuchElementException on an empty list.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // The first child is always measured; only one child is placed:
        // the last one while recording or video is shown, otherwise the first.
        val base = measurables.first().measure(constraints)
        val overlay = if (showRecording || showVideo) {
            measurables.last().measure(constraints)
        } else {
            base
        }
        // The layout takes the placed child's size, so the base's size is dropped while an overlay
        // shows.
        return layout(overlay.width, overlay.height) {
            overlay.placeRelative(x = 0, y = 0)
        }
    }
}
