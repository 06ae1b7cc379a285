/*
 * Draws annotation elements (measured straight lines, freehand strokes and numbered arrows) over a
 * scaled image on a Compose canvas, and turns pointer move, press and release events into drawing,
 * selecting and endpoint dragging. Stored elements use image coordinates and are multiplied by
 * scale for drawing and hit-testing. The in-progress start and current points stay in canvas
 * coordinates, while freehand points are collected already divided by scale. The composable keeps
 * only transient gesture state; the element list and selection come from the caller, and every
 * change goes out through callbacks, so edits show only once the caller passes back new elements.
 * A press picks the gesture (handle drag, selection or new drawing), moves extend it, and release
 * commits it and clears the gesture state, with distanceFromPointToLine doing segment hit-tests.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.graphics.Color as ComposeColor

import java.awt.Color
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Stateless toward its data: elements and selectedLineId are read on every event and frame, and
 * additions, selections and endpoint moves are only reported through onElementAdded,
 * onElementSelected and onElementUpdated. onLineChanged receives the canvas-space start and
 * current points of a line or arrow being drawn, and (null, null) when the gesture ends. The color
 * argument is stored in new elements, while on-canvas colors are chosen here by selection state.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Markup(
    modifier: Modifier = Modifier,
    elements: List<MarkupElement> = emptyList(),
    selectedLineId: String? = null,
    color: Color,
    activeTool: String = "rule",
    scale: Float = 1f,
    imageDensity: Float = 1f,
    onLineChanged: (Offset?, Offset?) -> Unit = { _, _ -> },
    onElementAdded: (MarkupElement) -> Unit = {},
    onElementSelected: (String?) -> Unit = {},
    onElementUpdated: (MarkupElement) -> Unit = {}
) {
    // Press position of the gesture being drawn, in canvas pixels; null means no drawing gesture
    // is active, which both the move handler and the preview check.
    var startPoint by remember { mutableStateOf<Offset?>(null) }
    // Latest pointer position while drawing a line or arrow, in canvas pixels.
    var currentPoint by remember { mutableStateOf<Offset?>(null) }
    // Freehand stroke in progress, stored divided by scale so it can be committed as-is on
    // release.
    var freeHandPoints by remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Set together with draggingPointType only when a press lands on a handle of the selected
    // element; both must be non-null for moves to be treated as a drag.
    var draggingLineId by remember { mutableStateOf<String?>(null) }
    var draggingPointType by remember { mutableStateOf<DraggingPointType?>(null) }
    // Cursor shown over the canvas, recomputed on every move from handle, element and tool checks.
    var hoverCursor by remember { mutableStateOf(PointerIcon(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR))) }

    // Density scales text, arrowheads and the arrow circle, but the hit tolerances below are raw
    // canvas pixels that do not grow with density.
    val density = LocalDensity.current.density
    // Handle tolerance is handleRadius * 2 = 10 px for straight lines and handleRadius * 4 = 20 px
    // for arrows.
    val handleRadius = 5f
    val selectionThreshold = 10f
    val fontFamilyResolver = LocalFontFamilyResolver.current
    val layoutDirection = LocalLayoutDirection.current
    val localDensity = LocalDensity.current
    // remember without keys builds the measurer once, so it keeps the font resolver, density and
    // layout direction from the first composition.
    val textMeasurer = remember { TextMeasurer(fontFamilyResolver, localDensity, layoutDirection) }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .pointerHoverIcon(hoverCursor)
            .onPointerEvent(PointerEventType.Move) {
                // Only the first pointer change is used; an event with no changes is ignored.
                val position = it.changes.firstOrNull()?.position ?: return@onPointerEvent

                // Main logic for dragging/drawing (independent of the hover cursor)
                val draggingId = draggingLineId
                val pointType = draggingPointType
                if (draggingId != null && pointType != null) {
                    // The element is looked up again in the current list, so if the dragged id no
                    // longer exists the move updates nothing.
                    val originalElement = elements.firstOrNull { el -> el.id == draggingId }
                    if (originalElement is MarkupElement.StraightLine) {
                        val updatedLine = when (pointType) {
                            // Dividing by scale maps the canvas position back to image space, e.g.
                            // scale 2 and pointer at (200, 100) gives an endpoint of (100, 50).
                            DraggingPointType.START -> originalElement.copy(start = position / scale)
                            DraggingPointType.END -> originalElement.copy(end = position / scale)
                        }
                        onElementUpdated(updatedLine)
                    } else if (originalElement is MarkupElement.NumberedArrow) {
                        val updatedArrow = when (pointType) {
                            // For arrows the START handle moves the numbered circle, held in the
                            // position property.
                            DraggingPointType.START -> originalElement.copy(position = position / scale)
                            DraggingPointType.END -> originalElement.copy(end = position / scale)
                        }
                        onElementUpdated(updatedArrow)
                    }
                } else if (startPoint != null) {
                    // Freehand appends a point on every move; lines and arrows only track the
                    // latest point and report it for the live preview.
                    if (activeTool == "free_hand") {
                        freeHandPoints = freeHandPoints + (position / scale)
                    } else {
                        currentPoint = position
                        onLineChanged(startPoint, currentPoint)
                    }
                }

                // Update hover cursor
                var newCursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR)
                
                // Cursor logic runs after the drag or draw update, on every move, whether or not a
                // gesture is active.
                val selectedElement = elements.find { el -> el.id == selectedLineId }
                var isOverHandle = false

                if (selectedElement is MarkupElement.StraightLine) {
                    val startOnCanvas = selectedElement.start * scale
                    val endOnCanvas = selectedElement.end * scale
                    // Same 10 px handle test the press handler uses, so the hand cursor matches
                    // where a drag would start.
                    if ((position - startOnCanvas).getDistance() < handleRadius * 2 || 
                        (position - endOnCanvas).getDistance() < handleRadius * 2) {
                        isOverHandle = true
                    }
                } else if (selectedElement is MarkupElement.NumberedArrow) {
                    val startOnCanvas = selectedElement.position * scale
                    val endOnCanvas = selectedElement.end * scale
                    
                    // Arrow handles use the wider 20 px tolerance, matching the press handler.
                    if ((position - startOnCanvas).getDistance() < handleRadius * 4 || 
                        (position - endOnCanvas).getDistance() < handleRadius * 4) {
                        isOverHandle = true
                    }
                }

                if (isOverHandle) {
                    newCursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
                } else {
                    // Check for hand over other elements
                    val isOverElement = elements.any { el ->
                        when (el) {
                            is MarkupElement.StraightLine -> {
                                val startOnCanvas = el.start * scale
                                val endOnCanvas = el.end * scale
                                val distance = distanceFromPointToLine(position, startOnCanvas, endOnCanvas)
                                distance < selectionThreshold
                            }
                            is MarkupElement.FreeHand -> {
                                // Freehand hit-testing checks only the stored vertices, so a point
                                // in a long gap between two sparse vertices does not count as a
                                // hit.
                                el.points.any { point ->
                                    val pointOnCanvas = point * scale
                                    (pointOnCanvas - position).getDistance() < selectionThreshold
                                }
                            }
                            is MarkupElement.NumberedArrow -> {
                                val startOnCanvas = el.position * scale
                                val endOnCanvas = el.end * scale
                                val distToStart = (startOnCanvas - position).getDistance()
                                // The numbered circle counts as a hit within 20 px of its center,
                                // on top of the 10 px band around the shaft.
                                distToStart < selectionThreshold * 2 ||
                                distanceFromPointToLine(position, startOnCanvas, endOnCanvas) < selectionThreshold
                            }
                        }
                    }
                    if (isOverElement) {
                        newCursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
                    }
                }

                // Set crosshair if we are in drawing mode and not over an element
                if ((activeTool == "rule" || activeTool == "arrow" || activeTool == "free_hand") && newCursor.type == java.awt.Cursor.DEFAULT_CURSOR) {
                    newCursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR)
                }

                val newPointerIcon = PointerIcon(newCursor)
                // The state is written only when the icon differs, avoiding a recomposition on
                // every identical move.
                if (hoverCursor != newPointerIcon) {
                    hoverCursor = newPointerIcon
                }
            }
            .onPointerEvent(PointerEventType.Press) {
                val position = it.changes.firstOrNull()?.position ?: return@onPointerEvent
                
                // 1. Check if a handle of the selected element is pressed
                val selectedElement = elements.find { el -> el.id == selectedLineId }
                // Handles are tested first and only for the selected element, so a press on a
                // handle starts a drag even when another element also lies under the pointer.
                if (selectedElement is MarkupElement.StraightLine) {
                    val start = selectedElement.start * scale
                    val end = selectedElement.end * scale
                    // The start handle is tested before the end, so if both ends lie within 10 px
                    // the start is dragged.
                    if ((position - start).getDistance() < handleRadius * 2) {
                        draggingLineId = selectedElement.id
                        draggingPointType = DraggingPointType.START
                        return@onPointerEvent
                    } else if ((position - end).getDistance() < handleRadius * 2) {
                        draggingLineId = selectedElement.id
                        draggingPointType = DraggingPointType.END
                        return@onPointerEvent
                    }
                } else if (selectedElement is MarkupElement.NumberedArrow) {
                    val start = selectedElement.position * scale
                    val end = selectedElement.end * scale
                    
                    // Check handles with a larger tolerance (relative to the radius)
                    if ((position - start).getDistance() < handleRadius * 4) {
                        draggingLineId = selectedElement.id
                        draggingPointType = DraggingPointType.START
                        return@onPointerEvent
                    } else if ((position - end).getDistance() < handleRadius * 4) {
                        draggingLineId = selectedElement.id
                        draggingPointType = DraggingPointType.END
                        return@onPointerEvent
                    }
                }

                // 2. Check if any element is clicked (for selection)
                val clickedElementId = elements.find { el ->
                    when (el) {
                        is MarkupElement.StraightLine -> {
                            val start = el.start * scale
                            val end = el.end * scale
                            distanceFromPointToLine(position, start, end) < selectionThreshold
                        }
                        is MarkupElement.FreeHand -> {
                            el.points.any { point ->
                                val pointOnCanvas = point * scale
                                (pointOnCanvas - position).getDistance() < selectionThreshold
                            }
                        }
                        is MarkupElement.NumberedArrow -> {
                            val start = el.position * scale
                            val end = el.end * scale
                            val distToStart = (start - position).getDistance()
                            
                            // Check both the circle at start AND the arrow line itself
                            distToStart < selectionThreshold * 2 || 
                            distanceFromPointToLine(position, start, end) < selectionThreshold
                        }
                    }
                }?.id

                // Selecting an existing element does not start a drawing gesture; startPoint stays
                // null, so following moves neither draw nor drag.
                if (clickedElementId != null) {
                    onElementSelected(clickedElementId)
                } else {
                    // 3. If nothing was clicked, start drawing a new element
                    onElementSelected(null)
                    startPoint = position
                    if (activeTool == "free_hand") {
                        // The first freehand point is stored in image space, like the points added
                        // on move.
                        freeHandPoints = listOf(position / scale)
                    } else {
                        currentPoint = position
                        onLineChanged(startPoint, currentPoint)
                    }
                }
            }
            .onPointerEvent(PointerEventType.Release) {
                // Ending a drag needs no commit because each move already sent the updated
                // element; only the shared reset below runs.
                if (draggingLineId != null) {
                    // Finished dragging the point
                } else if (activeTool == "arrow") {
                    val arrows = elements.filterIsInstance<MarkupElement.NumberedArrow>()
                    // Numbers continue from the current maximum, e.g. arrows numbered 1 and 3 give
                    // 4, and no arrows give 1.
                    val nextNumber = (arrows.maxOfOrNull { a -> a.number } ?: 0) + 1
                    if (startPoint != null && currentPoint != null) {
                        // Arrows are added without a minimum length, so a click without movement
                        // still makes an arrow whose ends coincide.
                        onElementAdded(MarkupElement.NumberedArrow(position = startPoint!! / scale, end = currentPoint!! / scale, number = nextNumber, color = color))
                    }
                } else if (activeTool == "free_hand") {
                    // A stroke needs at least two points; a press and release without movement
                    // leaves one point and adds nothing.
                    if (freeHandPoints.size > 1) {
                        onElementAdded(MarkupElement.FreeHand(points = freeHandPoints, color = color))
                    }
                    freeHandPoints = emptyList()
                } else if (startPoint != null && currentPoint != null) {
                    // Distance is measured in canvas pixels before division by scale, so a line
                    // must be over 2 screen pixels long to be added.
                    val distance = (startPoint!! - currentPoint!!).getDistance()
                    if (distance > 2f) {
                        onElementAdded(MarkupElement.StraightLine(start = startPoint!! / scale, end = currentPoint!! / scale, color = color))
                    }
                }
                // Clearing startPoint ends the gesture for both the move handler and the preview,
                // and onLineChanged(null, null) tells the caller the preview is gone.
                startPoint = null
                draggingLineId = null
                draggingPointType = null
                onLineChanged(null, null)
            }
    ) {
        // Drawing iterates over a copy of the list.
        val safeElements = elements.toList()
        safeElements.forEach { element ->
            val isSelected = element.id == selectedLineId
            // Colors come from selection state only: blue and 4 px wide when selected, red and 2
            // px otherwise.
            val elementColor = if (isSelected) ComposeColor.Blue else ComposeColor.Red
            val strokeWidth = if (isSelected) 4f else 2f
            
            when (element) {
                is MarkupElement.StraightLine -> {
                    val start = element.start * scale
                    val end = element.end * scale
                    drawLine(
                        color = elementColor,
                        start = start,
                        end = end,
                        strokeWidth = strokeWidth
                    )
                    if (isSelected) {
                        drawCircle(color = ComposeColor.Blue, radius = handleRadius, center = start)
                        drawCircle(color = ComposeColor.Blue, radius = handleRadius, center = end)
                    }
                    
                    // Length comes from stored image coordinates, so the label does not change
                    // with zoom; e.g. (0, 0) to (300, 400) is 500 image px, and with imageDensity
                    // 2 it reads 250.0 dp.
                    val lengthOnImagePx = (element.end - element.start).getDistance()
                    // A zero or negative imageDensity shows 0 rather than dividing by it.
                    val lengthInDp = if (imageDensity > 0f) lengthOnImagePx / imageDensity else 0f
                    val text = "%.1f".format(lengthInDp) + " dp"
                    
                    // The midpoint is used as the text's top-left corner, so the label sits below
                    // and to the right of the line's center.
                    val mid = (start + end) / 2f
                    // Draw text with a black outline for readability
                    val outlineWidth = 1.5f * density
                    // Eight copies of the text in black, shifted 1.5 dp in every direction, form
                    // an outline under the white text drawn last.
                    val offsets = listOf(
                        Offset(-outlineWidth, 0f), Offset(outlineWidth, 0f),
                        Offset(0f, -outlineWidth), Offset(0f, outlineWidth),
                        Offset(-outlineWidth, -outlineWidth), Offset(outlineWidth, -outlineWidth),
                        Offset(-outlineWidth, outlineWidth), Offset(outlineWidth, outlineWidth)
                    )
                    offsets.forEach { offset ->
                        drawText(
                            textMeasurer = textMeasurer,
                            text = text,
                            topLeft = mid + offset,
                            style = TextStyle.Default.copy(color = ComposeColor.Black)
                        )
                    }
                    drawText(
                        textMeasurer = textMeasurer,
                        text = text,
                        topLeft = mid,
                        style = TextStyle.Default.copy(
                            color = ComposeColor.White,
                            shadow = Shadow(
                                color = ComposeColor.Black.copy(alpha = 0.6f),
                                offset = Offset(1f * density, 1f * density),
                                blurRadius = 3f * density
                            )
                        )
                    )
                }
                is MarkupElement.FreeHand -> {
                    val pts = element.points.toList()
                    // A stroke with fewer than two points draws nothing.
                    if (pts.size > 1) {
                        val path = Path().apply {
                            moveTo(pts[0].x * scale, pts[0].y * scale)
                            for (i in 1 until pts.size) {
                                lineTo(pts[i].x * scale, pts[i].y * scale)
                            }
                        }
                        drawPath(
                            path = path,
                            color = elementColor,
                            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                        )
                    }
                }
                is MarkupElement.NumberedArrow -> {
                    val start = element.position * scale
                    val end = element.end * scale
                    // Circle radius is 12 dp, larger than the 20 px press tolerance at density 1
                    // but smaller at higher densities.
                    val radius = 12f * density
                    
                    // Draw line from start to end
                    drawLine(
                        color = elementColor,
                        start = start,
                        end = end,
                        strokeWidth = strokeWidth,
                        cap = StrokeCap.Round
                    )

                    // Draw arrow head at the end
                    val angle = atan2((end.y - start.y).toDouble(), (end.x - start.x).toDouble()).toFloat()
                    val arrowHeadSize = 10f * density
                    val arrowHeadAngle = Math.toRadians(30.0).toFloat()
                    
                    // For a shaft pointing right (angle 0) at density 1, the strokes end at (end.x
                    // - 8.66, end.y + 5) and (end.x - 8.66, end.y - 5).
                    val path = Path().apply {
                        moveTo(end.x, end.y)
                        lineTo(
                            end.x - arrowHeadSize * cos((angle - arrowHeadAngle).toDouble()).toFloat(),
                            end.y - arrowHeadSize * sin((angle - arrowHeadAngle).toDouble()).toFloat()
                        )
                        // moveTo back to the tip starts the second stroke as a separate subpath,
                        // so the two barbs are not joined into a triangle.
                        moveTo(end.x, end.y)
                        lineTo(
                            end.x - arrowHeadSize * cos((angle + arrowHeadAngle).toDouble()).toFloat(),
                            end.y - arrowHeadSize * sin((angle + arrowHeadAngle).toDouble()).toFloat()
                        )
                    }
                    drawPath(path = path, color = elementColor, style = Stroke(width = strokeWidth, cap = StrokeCap.Round))
                    
                    // Draw circle at start with number
                    drawCircle(color = ComposeColor.White, radius = radius, center = start)
                    drawCircle(color = elementColor, radius = radius, center = start, style = Stroke(width = strokeWidth))
                    
                    // Selection adds translucent disks over the circle and a 10 px one at the tip,
                    // marking the two drag handles.
                    if (isSelected) {
                        // Draw selection handle at the start
                        drawCircle(color = elementColor.copy(alpha = 0.2f), radius = radius, center = start)
                        // Draw selection handle at the end
                        drawCircle(color = elementColor.copy(alpha = 0.2f), radius = handleRadius * 2, center = end)
                    }
                    
                    // The measured size centers the number on the circle's center.
                    val textLayout = textMeasurer.measure(element.number.toString())
                    drawText(
                        textLayoutResult = textLayout,
                        color = ComposeColor.Black,
                        topLeft = start - Offset(textLayout.size.width / 2f, textLayout.size.height / 2f)
                    )
                }
            }
        }

        // Drawing the element currently being drawn (preview)
        if (activeTool == "free_hand") {
            // Freehand preview draws the collected points scaled back to canvas space, in fixed
            // red and 2 px regardless of selection.
            val pts = freeHandPoints.toList()
            if (pts.size > 1) {
                val path = Path().apply {
                    moveTo(pts[0].x * scale, pts[0].y * scale)
                    for (i in 1 until pts.size) {
                        lineTo(pts[i].x * scale, pts[i].y * scale)
                    }
                }
                drawPath(path = path, color = ComposeColor.Red, style = Stroke(width = 2f, cap = StrokeCap.Round))
            }
        } else if (startPoint != null && currentPoint != null) {
            // Line and arrow previews draw straight from the canvas-space start and current
            // points, so no scaling is applied here.
            if (activeTool == "arrow") {
                // Draw line from start to end
                drawLine(
                    color = ComposeColor.Red,
                    start = startPoint!!,
                    end = currentPoint!!,
                    strokeWidth = 2f,
                    cap = StrokeCap.Round
                )
                // Draw arrow head
                val angle = atan2((currentPoint!!.y - startPoint!!.y).toDouble(), (currentPoint!!.x - startPoint!!.x).toDouble()).toFloat()
                val arrowHeadSize = 10f * density
                val arrowHeadAngle = Math.toRadians(30.0).toFloat()

                val path = Path().apply {
                    moveTo(currentPoint!!.x, currentPoint!!.y)
                    lineTo(
                        currentPoint!!.x - arrowHeadSize * cos((angle - arrowHeadAngle).toDouble()).toFloat(),
                        currentPoint!!.y - arrowHeadSize * sin((angle - arrowHeadAngle).toDouble()).toFloat()
                    )
                    moveTo(currentPoint!!.x, currentPoint!!.y)
                    lineTo(
                        currentPoint!!.x - arrowHeadSize * cos((angle + arrowHeadAngle).toDouble()).toFloat(),
                        currentPoint!!.y - arrowHeadSize * sin((angle + arrowHeadAngle).toDouble()).toFloat()
                    )
                }
                drawPath(path = path, color = ComposeColor.Red, style = Stroke(width = 2f, cap = StrokeCap.Round))
                
                drawCircle(
                    color = ComposeColor.Red,
                    radius = 12f * density,
                    center = startPoint!!,
                    style = Stroke(width = 2f)
                )
            } else {
                // Draw rule
                drawLine(
                    color = ComposeColor.Red,
                    start = startPoint!!,
                    end = currentPoint!!,
                    strokeWidth = 2f
                )

                // Preview length is measured on the canvas and divided by scale to get image
                // pixels, matching the formula for saved lines.
                val lengthOnCanvasPx = (currentPoint!! - startPoint!!).getDistance()
                val lengthOnImagePx = lengthOnCanvasPx / scale
                val lengthInDp = if (imageDensity > 0f) lengthOnImagePx / imageDensity else 0f
                // With imageDensity equal to 1 (within 0.00001) the preview labels its length in
                // px, otherwise in dp; saved lines always show dp.
                val unit = if (abs(imageDensity - 1f) < 0.00001f) "px" else "dp"
                val text = "%.1f".format(lengthInDp) + " " + unit
                // As with saved lines, the midpoint becomes the label's top-left corner.
                val mid = (startPoint!! + currentPoint!!) / 2f
                
                // Draw text with a black outline for readability
                val outlineWidth = 1.5f * density
                val offsets = listOf(
                    Offset(-outlineWidth, 0f), Offset(outlineWidth, 0f),
                    Offset(0f, -outlineWidth), Offset(0f, outlineWidth),
                    Offset(-outlineWidth, -outlineWidth), Offset(outlineWidth, -outlineWidth),
                    Offset(-outlineWidth, outlineWidth), Offset(outlineWidth, outlineWidth)
                )
                offsets.forEach { offset ->
                    drawText(
                        textMeasurer = textMeasurer,
                        text = text,
                        topLeft = mid + offset,
                        style = TextStyle.Default.copy(color = ComposeColor.Black)
                    )
                }
                drawText(
                    textMeasurer = textMeasurer,
                    text = text,
                    topLeft = mid,
                    style = TextStyle.Default.copy(
                        color = ComposeColor.White,
                        shadow = Shadow(
                            color = ComposeColor.Black.copy(alpha = 0.6f),
                            offset = Offset(1f * density, 1f * density),
                            blurRadius = 3f * density
                        )
                    )
                )
            }
        }
    }
}

/**
 * Calculates the distance from a point to a line segment.
 * If the projection of the point is outside the segment, returns the distance to the nearest endpoint.
 */
fun distanceFromPointToLine(point: Offset, lineStart: Offset, lineEnd: Offset): Float {
    // Squared segment length; zero means both ends coincide, so the distance to that single point
    // is returned and the division below is avoided.
    val l2 = (lineStart - lineEnd).getDistanceSquared()
    if (l2 == 0f) return (point - lineStart).getDistance()
    // t is the projection of the point onto the segment as a fraction of its length, e.g. point
    // (5, 5) on segment (0, 0) to (10, 0) gives 50 / 100 = 0.5.
    val t = ((point.x - lineStart.x) * (lineEnd.x - lineStart.x) +
             (point.y - lineStart.y) * (lineEnd.y - lineStart.y)) / l2
    // Clamping keeps the nearest point on the segment, e.g. point (15, 3) on that segment gives t
    // = 1.5, clamped to 1, so the distance is to (10, 0): about 5.83.
    val tClamped = t.coerceIn(0f, 1f)
    val projection = Offset(
        x = lineStart.x + tClamped * (lineEnd.x - lineStart.x),
        y = lineStart.y + tClamped * (lineEnd.y - lineStart.y)
    )
    // For the unclamped example the projection is (5, 0) and the distance is 5.
    return (point - projection).getDistance()
}
