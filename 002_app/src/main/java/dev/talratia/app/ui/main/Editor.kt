/*
 * Shows an image in a padded viewport that scrolls both ways, sized by the zoom the caller passes
 * in, with a Markup overlay stacked on the same box and scrollbars on the right and bottom edges.
 * When the painter or the available space changes, a fit-to-view zoom is worked out and reported
 * through onAutoZoom. The caller is expected to feed that value back as zoom. A Canvas in the
 * image box measures the real pixels per image unit, keeps it in drawScale and hands it to Markup,
 * so overlay gestures line up with the drawn image. Scroll states come from the caller when given,
 * else from local ones.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.awt.Color
import java.awt.image.BufferedImage

import kotlin.math.min

@Composable
fun Editor(
    painter: Painter,
    zoom: Float,
    color: Color,
    modifier: Modifier = Modifier,
    elements: List<MarkupElement> = emptyList(),
    selectedLineId: String? = null,
    activeTool: String = "rule",
    imageDensity: Float = 1f,
    imageEdgeMap: ImageEdgeMap? = null,
    sourceImage: BufferedImage,
    outerPadding: Dp = 16.dp,
    innerPadding: Dp = 24.dp,
    verticalScrollState: ScrollState? = null,
    horizontalScrollState: ScrollState? = null,
    onAutoZoom: (Float) -> Unit = {},
    onScaleChanged: (Float) -> Unit = {},
    onLineChanged: (Offset, Offset) -> Unit = { _, _ -> },
    onElementAdded: (MarkupElement) -> Unit = {},
    onElementSelected: (String?) -> Unit = {},
    onElementUpdated: (MarkupElement) -> Unit = {},
    onElementUpdateFinished: () -> Unit = {}
) {
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .padding(outerPadding)
    ) {
        //Считаем начальный зум, чтобы всё сразу влезло при открытии.
        LaunchedEffect(painter, maxWidth, maxHeight) {
            val imageW = painter.intrinsicSize.width
            val imageH = painter.intrinsicSize.height

            // An unspecified intrinsic size has NaN sides, and NaN fails both comparisons, so
            // painters without a size never trigger an auto zoom.
            if (imageW > 0f && imageH > 0f) {
                // Unbounded constraints, as inside another scroll container, fall back to the
                // image size, which makes that axis fit exactly 1.
                val viewportW = if (maxWidth.value.isFinite()) maxWidth.value else imageW
                val viewportH = if (maxHeight.value.isFinite()) maxHeight.value else imageH

                // With a viewport of 800 by 600 and an image of 1600 by 900, fitX is 0.5 and fitY
                // is about 0.667. The smaller value, 0.5, lets both sides fit.
                val fitX = viewportW / imageW
                val fitY = viewportH / imageH

                // The result is clamped to 0.1..10, so a tiny or huge image never asks for an
                // extreme zoom.
                onAutoZoom(
                    min(fitX, fitY).coerceIn(0.1f, 10f)
                )
            }
        }

        val localVerticalState = rememberScrollState(0)
        val localHorizontalState = rememberScrollState(0)
        // Both local states are remembered on every composition, even when unused, so the order of
        // remember calls stays the same whichever states the caller supplies.
        val verticalState = verticalScrollState ?: localVerticalState
        val horizontalState = horizontalScrollState ?: localHorizontalState

        // Внешний контейнер с внутренним отступом
        Box(
            Modifier.padding(innerPadding)
        ) {
            // Скролл по вертикали/горизонтали
            Box(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(verticalState)
                    .horizontalScroll(horizontalState)
            ) {
                // Реальный размер изображения
                val imageW = painter.intrinsicSize.width
                val imageH = painter.intrinsicSize.height

                // Starts at 0 and stays there until the Canvas first draws, so Markup gets scale 0
                // for the first frame.
                var drawScale by remember { mutableStateOf(0f) }
                // A density of 0 or less is replaced by 1, so the division below cannot blow up.
                val density = LocalDensity.current.density.let { currentDensity ->
                    if(currentDensity > 0f) currentDensity else 1f
                }

                // Turns a 32767 px size limit into dp; at density 2 this gives 16383.5 dp.
                val maxDpDimension = 32767f / density

                // A 4000 px wide image at density 2 allows a zoom of at most about 4.1 before the
                // box would pass the limit. A side of 0 leaves the limit itself as the cap.
                val safeMaxZoomByWidth = if (imageW > 0) maxDpDimension / imageW else maxDpDimension
                val safeMaxZoomByHeight = if (imageH > 0) maxDpDimension / imageH else maxDpDimension
                val safeMaxZoom = min(safeMaxZoomByWidth, safeMaxZoomByHeight)

                // The zoom is capped by the size limit and floored at 0.01, so the box never
                // collapses to zero.
                val safeZoom = min(zoom, safeMaxZoom).coerceAtLeast(0.01f)

                // Intrinsic size times zoom is used as dp, so the on-screen pixel size also grows
                // with density.
                val zoomedWidth = (imageW * safeZoom).dp
                val zoomedHeight = (imageH * safeZoom).dp

                // Size comes before paint, so the painter fills this exact box. It already has the
                // image's aspect, so Fit leaves no gaps.
                val imageBoxModifier = Modifier
                    .size(zoomedWidth, zoomedHeight)
                    .paint(painter, contentScale = ContentScale.Fit)

                Box(imageBoxModifier) {
                    // Берём фактический scale от ContentScale.Fit
                    Canvas(Modifier.fillMaxSize()) {
                        if (imageW > 0 && imageH > 0) {
                            // Size is in px and the box is imageW * safeZoom dp, so newScale is
                            // safeZoom * density; zoom 1.5 at density 2 gives 3.
                            val newScale = size.width / imageW
                            // Writing state during draw causes recomposition, so the value is
                            // stored and reported only when it really changes. Otherwise every
                            // frame would schedule another one.
                            if (newScale > 0f && newScale.isFinite() && drawScale != newScale) {
                                drawScale = newScale
                                onScaleChanged(newScale)
                            }
                        }
                    }
                    // Markup fills the same box as the image, so its local coordinates divided by
                    // drawScale give image units.
                    Markup(
                        modifier = Modifier.fillMaxSize(),
                        elements = elements,
                        imageEdgeMap = imageEdgeMap,
                        sourceImage = sourceImage,
                        sourcePainter = painter,
                        selectedLineId = selectedLineId,
                        color = color,
                        activeTool = activeTool,
                        scale = drawScale,
                        imageDensity = imageDensity,
                        // Markup reports (null, null) when a gesture ends; only a drawn line is passed on.
                        onLineChanged = { start, end -> if (start != null && end != null) onLineChanged(start, end) },
                        onElementAdded = onElementAdded,
                        onElementSelected = onElementSelected,
                        onElementUpdated = onElementUpdated,
                        onElementUpdateFinished = onElementUpdateFinished
                    )
                }
            }
        }
        // Скроллбары
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(verticalState),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
        )
        // The scrollbars sit beside the padded content in the outer box, aligned to its edges, so
        // they cover the inner padding and not the image.
        HorizontalScrollbar(
            adapter = rememberScrollbarAdapter(horizontalState),
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
        )
    }
}
