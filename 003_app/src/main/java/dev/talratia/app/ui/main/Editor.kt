/*
 * Shows an image in a scrollable, zoomable area with a markup layer drawn over it. When a new
 * painter arrives, it computes a zoom that fits the image into the available space and reports it
 * through onAutoZoom. The caller passes a zoom back in, and that zoom is capped before it sets the
 * image box size. A Canvas in that box reads the width actually drawn, keeps the resulting scale
 * in remembered state and reports it. Markup receives this scale with the elements and callbacks,
 * so the overlay follows the image's rendered size.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.awt.Color
import kotlin.math.min

@Composable
fun Editor(
    painter: Painter,
    zoom: Float,
    color: Color,
    modifier: Modifier = Modifier,

    elements: List<MarkupElement> = emptyList(),

    selectedLineId: String? = null,
    activeTool: String? = "rule",
    imageDensity: Float = 1f,

    onAutoZoom: (Float) -> Unit = {},
    onScaleChanged: (Float) -> Unit = {},
    onLineChanged: (Offset, Offset) -> Unit = { _, _ -> },
    onElementAdded: (MarkupElement) -> Unit = {},
    onElementSelected: (String?) -> Unit = {},
    onElementUpdated: (MarkupElement) -> Unit = {},
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize().padding(16.dp)) {

        // Keyed on painter, so it runs again only for a new image, not when the container resizes.
        // For example, an 800×600 area and a 1600×1200 image give zX = zY = 0.5, so 0.5 is
        // reported. If either dimension is zero, no auto zoom is sent.
        LaunchedEffect(painter) {
            val iW = painter.intrinsicSize.width
            val iH = painter.intrinsicSize.height
            if (iW > 0f && iH > 0f) {
                val zX = maxWidth.value / iW
                val zY = maxHeight.value / iH
                onAutoZoom(min(zX, zY))
            }
        }

        val vertState = rememberScrollState()
        val horState = rememberScrollState()

        Box(modifier = Modifier.padding(24.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(vertState)
                    .horizontalScroll(horState)
            ) {
                val intrinsicWidth = painter.intrinsicSize.width
                val intrinsicHeight = painter.intrinsicSize.height

                // Starts at 0, so the first draw always counts as a change and gets reported.
                // Markup sees a scale of 0 until the Canvas has drawn once.
                var currentScale by remember { mutableStateOf(0f) }

                // Clamp the zoom so the scaled image size stays within the largest supported dimension
                val maxDpLimit = 32767f
                // A 4000-wide image allows at most about 8.19 zoom here. With a zero or negative
                // width, the limit itself becomes the cap.
                val maxZoomW = if (intrinsicWidth > 0) maxDpLimit / intrinsicWidth else maxDpLimit
                val maxZoomH = if (intrinsicHeight > 0) maxDpLimit / intrinsicHeight else maxDpLimit
                val maxSafeZoom = minOf(maxZoomW, maxZoomH)

                val safeZoom = minOf(zoom, maxSafeZoom)

                // Intrinsic size times zoom is used directly as dp, so at zoom 1 the box is as
                // many dp wide as the image is wide.
                val safeWidth = (intrinsicWidth * safeZoom).dp
                val safeHeight = (intrinsicHeight * safeZoom).dp

                Box(
                    modifier = Modifier
                        .size(safeWidth, safeHeight)
                        .paint(painter = painter, contentScale = ContentScale.Fit)
                ) {
                    // Measures the rendered scale of the image and reports changes
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                            // DrawScope size is in pixels, so this ratio includes screen density.
                            // For example, a 1000-wide image in a 500 dp box on a 2× screen gives
                            // 1.
                            val newScale = size.width / intrinsicWidth
                            // Checking for a change first avoids calling back on every redraw.
                            // Writing the state during draw recomposes Markup with the new scale.
                            if (currentScale != newScale) {
                                currentScale = newScale
                                onScaleChanged(newScale)
                            }
                        }
                    }

                    // Fills the same sized box as the painted image, so markup coordinates share
                    // the image box's origin and size.
                    Markup(
                        modifier = Modifier.fillMaxSize(),
                        elements = elements,
                        selectedLineId = selectedLineId,
                        color = color,
                        activeTool = activeTool,
                        scale = currentScale,
                        imageDensity = imageDensity,
                        onLineChanged = onLineChanged,
                        onElementAdded = onElementAdded,
                        onElementSelected = onElementSelected,
                        onElementUpdated = onElementUpdated
                    )
                }
            }
        }

        // Both scrollbars use the same state objects as the scrolling Box, so they track it and
        // drive it. They are aligned to the outer box's edges, outside the inner 24 dp padding.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(vertState),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
        )
        HorizontalScrollbar(
            adapter = rememberScrollbarAdapter(horState),
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
        )
    }
}
