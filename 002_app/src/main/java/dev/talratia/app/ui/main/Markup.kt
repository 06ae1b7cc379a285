/*
 * Draws an interactive markup layer over an image and turns pointer events into new or edited
 * dimension lines, free-hand strokes and numbered arrows. Elements are stored in image pixels and
 * multiplied by `scale` to reach screen pixels, so every hit test and drawing step converts first.
 * The composable owns only the in-progress gesture state; the element list and selection belong to
 * the caller, who must apply the added, selected and updated callbacks and pass the new `elements`
 * back. Press starts a drag, selection or new element, Move updates the preview or the dragged
 * point, and Release commits and clears the gesture state.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import java.awt.Color
import java.awt.Cursor
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Canvas overlay for drawing, selecting and editing markup elements
 * (dimension lines, free-hand strokes and numbered arrows).
 */
@Composable
fun Markup(
    modifier: Modifier = Modifier,
    elements: List<MarkupElement> = emptyList(),
    imageEdgeMap: ImageEdgeMap? = null,
    selectedLineId: String? = null,
    color: Color,
    activeTool: String = "rule",
    scale: Float = 1f, // Масштаб изображения (canvas_size / image_size)
    imageDensity: Float = 1f,
    onLineChanged: (Offset?, Offset?) -> Unit = { _, _ -> },
    onElementAdded: (MarkupElement) -> Unit = {},
    onElementSelected: (String?) -> Unit = {},
    onElementUpdated: (MarkupElement) -> Unit = {},
    onElementUpdateFinished: () -> Unit = {}
) {
    // Gesture anchor in screen pixels; while it is non-null a new straight line or arrow is being
    // drawn, and Release is the only place that clears it.
    var startPoint by remember { mutableStateOf<Offset?>(null) }
    // Live end of the preview in screen pixels. Release does not clear it, but the preview is
    // drawn only while `startPoint` is also set.
    var currentPoint by remember { mutableStateOf<Offset?>(null) }
    // Points of the stroke being drawn, already divided by `scale`, so they are stored in image
    // pixels and can be handed to `FreeHand` unchanged.
    var freeHandPoints by remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Id and endpoint being dragged are set together on Press and cleared together on Release; the
    // Move handler only drags when both are non-null.
    var draggingLineId by remember { mutableStateOf<String?>(null) }
    var draggingPointType by remember { mutableStateOf<DraggingPointType?>(null) }
    // Screen-space position of the edge point that the current snap found, or null. It is used
    // only to draw the green snap indicator.
    var snappedPoint by remember { mutableStateOf<Offset?>(null) }
    // Holds the last icon applied, so the Move handler can skip a state write when the computed
    // icon is unchanged.
    var hoverCursor by remember { mutableStateOf(PointerIcon(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))) }

    val density = LocalDensity.current.density
    // Handle radius in screen pixels, not scaled by density. Line handles are hit within twice
    // this value (10 px) and arrow handles within four times it (20 px).
    val handleRadius = 5.0f
    // Distance in screen pixels within which a pointer counts as touching an element. Arrow bases
    // use twice this value to cover the numbered circle.
    val selectionThreshold = 10.0f

    val fontFamilyResolver = LocalFontFamilyResolver.current
    val layoutDirection = LocalLayoutDirection.current
    val currentDensity = LocalDensity.current
    // Remembered once, so later changes to the font resolver, density or layout direction do not
    // reach this measurer.
    val textMeasurer = remember { TextMeasurer(fontFamilyResolver, currentDensity, layoutDirection) }

    // All three pointer handlers use the pointer's first change only, so a multi-pointer event is
    // treated as a single pointer.
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .pointerHoverIcon(hoverCursor)
            .onPointerEvent(PointerEventType.Move) { event ->
                val change = event.changes.firstOrNull() ?: return@onPointerEvent
                val offset = change.position

                // 1. Handle Dragging
                val currentDraggingId = draggingLineId
                val currentDraggingPoint = draggingPointType
                // The `scale > 0` guard keeps the divisions by `scale` below from producing
                // infinite or NaN coordinates.
                if (currentDraggingId != null && currentDraggingPoint != null && scale > 0) {
                    val originalElement = elements.find { it.id == currentDraggingId }
                    if (originalElement is MarkupElement.StraightLine) {
                        // Endpoint drags of dimension lines can snap to image edges with Shift,
                        // whichever tool is active.
                        val placement = resolveImagePosition(
                            edgeMap = imageEdgeMap,
                            position = offset,
                            scale = scale,
                            density = density,
                            snapEnabled = event.keyboardModifiers.isShiftPressed,
                        )
                        // Snap results come back in image pixels, so they are multiplied by
                        // `scale` for the screen-space indicator.
                        snappedPoint = placement.snap?.point?.let { it * scale }

                        // `copy` changes only the dragged endpoint, so the opposite end stays
                        // where it was on each move.
                        val newElement = when (currentDraggingPoint) {
                            DraggingPointType.START -> originalElement.copy(start = placement.point)
                            DraggingPointType.END -> originalElement.copy(end = placement.point)
                        }
                        onElementUpdated(newElement)
                    } else if (originalElement is MarkupElement.NumberedArrow) {
                        // Arrow endpoints never snap, so any indicator left over from a line
                        // gesture is cleared.
                        snappedPoint = null
                        val newElement = when (currentDraggingPoint) {
                            DraggingPointType.START -> originalElement.copy(position = offset / scale)
                            DraggingPointType.END -> originalElement.copy(end = offset / scale)
                        }
                        onElementUpdated(newElement)
                    }
                }

                // 2. Handle Drawing New Line
                else if (startPoint != null && scale > 0) {
                    // In free-hand mode each move event adds one image-space point without
                    // snapping; dense sampling depends on how often move events arrive.
                    if (activeTool == "free_hand") {
                        snappedPoint = null
                        // Builds a new list instead of changing the old one, so the state change
                        // is seen and the canvas redraws.
                        freeHandPoints = freeHandPoints + (offset / scale)
                    } else {
                        val placement = resolveImagePosition(
                            edgeMap = imageEdgeMap,
                            position = offset,
                            scale = scale,
                            density = density,
                            // Привязка к краям по Shift — только для линейки.
                            snapEnabled = activeTool == "rule" && event.keyboardModifiers.isShiftPressed,
                        )
                        // Preview lives in screen px, snapping maths in image px: convert back.
                        currentPoint = placement.point * scale
                        // Shift snapping is limited to the `rule` tool; for arrows or other tools
                        // `placement.snap` is null and the indicator disappears.
                        snappedPoint = placement.snap?.point?.let { it * scale }
                        onLineChanged(startPoint, currentPoint)
                    }
                }

                // 3. Update Cursor
                var cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
                // Cursor selection runs after the drag and draw steps on every move, so the
                // pointer shape follows both the selected element's handles and all other
                // elements.
                val selectedElement = elements.find { it.id == selectedLineId }

                // Handles count only for the selected element and use the wider handle radius,
                // while the `any` check below uses `selectionThreshold`.
                var isOverHandle = false
                if (selectedElement is MarkupElement.StraightLine) {
                    val startPos = selectedElement.start * scale
                    val endPos = selectedElement.end * scale
                    if ((offset - startPos).getDistance() < handleRadius * 2 || (offset - endPos).getDistance() < handleRadius * 2) {
                        isOverHandle = true
                    }
                } else if (selectedElement is MarkupElement.NumberedArrow) {
                    val startPos = selectedElement.position * scale
                    val endPos = selectedElement.end * scale
                    // Wider hit area for arrow handles
                    if ((offset - startPos).getDistance() < handleRadius * 4 || (offset - endPos).getDistance() < handleRadius * 4) {
                        isOverHandle = true
                    }
                }

                // Hovered elements use the same geometry as selection on Press, so a hand cursor
                // means a click here would select something.
                if (isOverHandle || elements.any { element ->
                        when (element) {
                            is MarkupElement.StraightLine -> {
                                isPointNearDimension(
                                    offset,
                                    element.start * scale,
                                    element.end * scale,
                                    selectionThreshold,
                                    density
                                )
                            }
                            is MarkupElement.FreeHand -> {
                                element.points.any { p -> 
                                    val screenPoint = p * scale
                                    (screenPoint - offset).getDistance() < selectionThreshold
                                }
                            }
                            is MarkupElement.NumberedArrow -> {
                                val start = element.position * scale
                                val arrowEnd = element.end * scale
                                (start - offset).getDistance() < selectionThreshold * 2 || 
                                distanceFromPointToLine(offset, start, arrowEnd) < selectionThreshold
                            }
                        }
                    }
                ) {
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                }

                // A crosshair is shown only when nothing is hovered and a drawing tool is active;
                // other tool names keep the default arrow.
                if ((activeTool == "rule" || activeTool == "arrow" || activeTool == "free_hand") && cursor.type == Cursor.DEFAULT_CURSOR) {
                    cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)
                }

                val newHoverCursor = PointerIcon(cursor)
                // Writing state only on inequality avoids setting the modifier's icon again on
                // every pointer move.
                if (hoverCursor != newHoverCursor) {
                    hoverCursor = newHoverCursor
                }
            }
            .onPointerEvent(PointerEventType.Press) { event ->
                val change = event.changes.firstOrNull() ?: return@onPointerEvent
                val offset = change.position

                // Handles of the already-selected element are checked before the other elements,
                // so a handle that overlaps another element starts a drag and does not change the
                // selection.
                val selectedElement = elements.find { it.id == selectedLineId }

                // 1. Check handles of selected element
                if (selectedElement is MarkupElement.StraightLine) {
                    val startPos = selectedElement.start * scale
                    val endPos = selectedElement.end * scale

                    // The start handle is tested first, so when both ends are within 10 px, as on
                    // a very short line, the start point is the one dragged.
                    if ((offset - startPos).getDistance() < handleRadius * 2) {
                        draggingLineId = selectedElement.id
                        draggingPointType = DraggingPointType.START
                        return@onPointerEvent
                    } else if ((offset - endPos).getDistance() < handleRadius * 2) {
                        draggingLineId = selectedElement.id
                        draggingPointType = DraggingPointType.END
                        return@onPointerEvent
                    }
                } else if (selectedElement is MarkupElement.NumberedArrow) {
                    val startPos = selectedElement.position * scale
                    val endPos = selectedElement.end * scale
                    
                    // Arrows use a 20 px radius here, the same value the hover code uses, so the
                    // cursor and the drag agree.
                    if ((offset - startPos).getDistance() < handleRadius * 4) {
                        draggingLineId = selectedElement.id
                        draggingPointType = DraggingPointType.START
                        return@onPointerEvent
                    } else if ((offset - endPos).getDistance() < handleRadius * 4) {
                        draggingLineId = selectedElement.id
                        draggingPointType = DraggingPointType.END
                        return@onPointerEvent
                    }
                }

                // 2. Check selection of any element
                val clickedElement = elements.firstOrNull { element ->
                    when (element) {
                        is MarkupElement.StraightLine -> {
                            isPointNearDimension(
                                offset,
                                element.start * scale,
                                element.end * scale,
                                selectionThreshold,
                                density
                            )
                        }
                        is MarkupElement.NumberedArrow -> {
                            val start = element.position * scale
                            val arrowEnd = element.end * scale
                            (start - offset).getDistance() < selectionThreshold * 2 || 
                            distanceFromPointToLine(offset, start, arrowEnd) < selectionThreshold
                        }
                        is MarkupElement.FreeHand -> {
                            element.points.any { p -> 
                                val screenPoint = p * scale
                                (screenPoint - offset).getDistance() < selectionThreshold
                            }
                        }
                    }
                }

                // `firstOrNull` keeps list order, so when elements overlap the earliest one in
                // `elements` is selected.
                val currentSelectedId = clickedElement?.id
                if (currentSelectedId != null) {
                    onElementSelected(currentSelectedId)
                    // Don't start drawing new line if we clicked on an element
                } else {
                    // 3. Start drawing new line if clicked on empty space
                    if (scale > 0) {
                        // Pressing empty space clears the selection before a new gesture starts.
                        onElementSelected(null)
                        if (activeTool == "free_hand") {
                            startPoint = offset
                            snappedPoint = null
                            // The first free-hand point is stored in image pixels, like the points
                            // that move events add later.
                            freeHandPoints = listOf(offset / scale)
                        } else {
                            val placement = resolveImagePosition(
                                edgeMap = imageEdgeMap,
                                position = offset,
                                scale = scale,
                                density = density,
                                snapEnabled = activeTool == "rule" && event.keyboardModifiers.isShiftPressed,
                            )
                            // Start and current point both begin at the (possibly snapped) press
                            // position, so a click with no movement gives a zero-length preview.
                            val snappedOffset = placement.point * scale
                            startPoint = snappedOffset
                            currentPoint = snappedOffset
                            snappedPoint = placement.snap?.point?.let { it * scale }
                            onLineChanged(startPoint, currentPoint)
                        }
                    }
                }
            }
            .onPointerEvent(PointerEventType.Release) {
                // Tells a finished endpoint drag apart from a finished drawing gesture; only one
                // of the two branches below runs.
                val wasDragging = draggingLineId != null

                // Finalize new line if we were drawing
                if (!wasDragging && scale > 0) {
                    // Arrow gestures are committed without a minimum length, so a plain click on
                    // empty space with the arrow tool adds a zero-length arrow.
                    if (activeTool == "arrow") {
                        val numberedArrows = elements.filterIsInstance<MarkupElement.NumberedArrow>()
                        // Each new arrow takes the highest existing number plus one, not the
                        // count: with arrows numbered 1 and 3 the next is 4, and with none it is
                        // 1.
                        val nextNumber = (numberedArrows.maxOfOrNull { it.number } ?: 0) + 1
                        startPoint?.let { start ->
                            currentPoint?.let { end ->
                                val newArrow = MarkupElement.NumberedArrow(
                                    position = start / scale,
                                    end = end / scale,
                                    number = nextNumber,
                                    color = color,
                                    label = ""
                                )
                                onElementAdded(newArrow)
                            }
                        }
                    } else if (activeTool == "free_hand") {
                        // A stroke needs at least two points to form a path, so a click without
                        // movement adds nothing.
                        if (freeHandPoints.size > 1) {
                            val newFreeHand = MarkupElement.FreeHand(
                                points = freeHandPoints,
                                color = color
                            )
                            onElementAdded(newFreeHand)
                        }
                        // Clearing the points here is what removes the free-hand preview once the
                        // gesture ends.
                        freeHandPoints = emptyList()
                    } else {
                        // Any tool other than `arrow` and `free_hand` ends here and creates a
                        // dimension line.
                        startPoint?.let { start ->
                            currentPoint?.let { end ->
                                // Only add if line has some length
                                if ((start - end).getDistance() > 2f) {
                                    val newLine = MarkupElement.StraightLine(
                                        start = start / scale,
                                        end = end / scale,
                                        color = color
                                    )
                                    onElementAdded(newLine)
                                }
                            }
                        }
                    }
                }

                // Tells the caller that a series of `onElementUpdated` calls has ended, so it can
                // treat the drag as one finished edit.
                if (wasDragging) {
                    onElementUpdateFinished()
                }

                // Shared gesture state is reset after every release, including releases that only
                // selected an element, so the next Press starts fresh.
                startPoint = null
                draggingLineId = null
                draggingPointType = null
                snappedPoint = null
                // Always reports that no line is being drawn, even when nothing was being drawn.
                onLineChanged(null, null)
            }
    ) {
        // Draw all saved elements
        val currentElements = elements.toList()
        // Elements are drawn in list order, so later elements are painted over earlier ones.
        currentElements.forEach { element ->
            val isSelected = element.id == selectedLineId
            // Selection overrides the element's own color with blue and doubles the stroke width
            // from 2 to 4.
            val elementColor = if (isSelected) androidx.compose.ui.graphics.Color.Blue else element.awtColor.toComposeColor()
            val strokeWidth = if (isSelected) 4f else 2f

            when (element) {
                is MarkupElement.StraightLine -> {
                    val start = element.start * scale
                    val end = element.end * scale
                    // Coordinates are checked with `isSpecified` so that an unspecified `Offset`
                    // never reaches the geometry or drawing calls.
                    if (start.isSpecified && end.isSpecified) {
                        drawDimension(
                            color = elementColor,
                            start = start,
                            end = end,
                            summary = buildMeasurementSummary(element.start, element.end, imageDensity),
                            textMeasurer = textMeasurer,
                            density = density,
                            strokeWidth = strokeWidth,
                        )

                        if (isSelected) {
                            drawCircle(androidx.compose.ui.graphics.Color.Blue, handleRadius, center = start)
                            drawCircle(androidx.compose.ui.graphics.Color.Blue, handleRadius, center = end)
                        }
                    }
                }
                is MarkupElement.FreeHand -> {
                    // Unspecified points are dropped first, and a stroke with fewer than two
                    // usable points is not drawn.
                    val validPoints = element.points.filter { it.isSpecified }
                    if (validPoints.size > 1) {
                        val path = Path().apply {
                            moveTo(validPoints[0].x * scale, validPoints[0].y * scale)
                            for (i in 1 until validPoints.size) {
                                lineTo(validPoints[i].x * scale, validPoints[i].y * scale)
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
                    if (start.isSpecified && end.isSpecified) {
                        // The numbered circle and the arrowhead size are given in
                        // density-independent units, but hit testing uses plain pixels, so hit
                        // areas and drawn size differ on high-density screens.
                        val circleRadius = 12f * density
                        // Draw line
                        drawLine(
                            color = elementColor,
                            start = start,
                            end = end,
                            strokeWidth = strokeWidth,
                            cap = StrokeCap.Round
                        )
                        // Draw arrowhead
                        val angle = atan2(end.y - start.y, end.x - start.x)
                        val headLength = 10f * density
                        // Each wing goes `headLength` back from the tip at ±30° to the shaft. For
                        // a shaft pointing right (angle 0) at density 1, the wings end at about
                        // (end.x − 8.66, end.y ± 5).
                        val headAngle = Math.toRadians(30.0).toFloat()
                        val arrowPath = Path().apply {
                            moveTo(end.x, end.y)
                            lineTo(end.x - headLength * cos(angle - headAngle), end.y - headLength * sin(angle - headAngle))
                            moveTo(end.x, end.y)
                            lineTo(end.x - headLength * cos(angle + headAngle), end.y - headLength * sin(angle + headAngle))
                        }
                        drawPath(arrowPath, elementColor, style = Stroke(width = strokeWidth, cap = StrokeCap.Round))

                        // Draw circle with number at base
                        drawCircle(
                            color = androidx.compose.ui.graphics.Color.White,
                            radius = circleRadius,
                            center = start
                        )
                        // A white fill is drawn before the outline so the circle hides the shaft's
                        // start and the number stays readable.
                        drawCircle(
                            color = elementColor,
                            radius = circleRadius,
                            center = start,
                            style = Stroke(width = strokeWidth)
                        )

                        // Draw selection indicator if selected
                        if (isSelected) {
                            drawCircle(
                                color = elementColor.copy(alpha = 0.2f),
                                radius = circleRadius,
                                center = start
                            )
                            // Draw handle at arrow head
                            drawCircle(
                                color = elementColor.copy(alpha = 0.2f),
                                radius = handleRadius * 2,
                                center = end
                            )
                        }

                        // The number is measured and centred on the arrow's base after the circles
                        // are drawn, so it appears on top of them.
                        val label = element.number.toString()
                        val textLayout = textMeasurer.measure(label)
                        drawText(
                            textLayoutResult = textLayout,
                            color = androidx.compose.ui.graphics.Color.Black,
                            topLeft = start - Offset(
                                textLayout.size.width / 2f,
                                textLayout.size.height / 2f
                            )
                        )
                    }
                }
            }
        }

        // Draw currently active line (if dragging)
        if (activeTool == "free_hand") {
            // Free-hand preview uses the tool color at width 2, and `freeHandPoints` is empty
            // outside a stroke gesture, so nothing is drawn then.
            val points = freeHandPoints.toList()
            if (points.size > 1) {
                val path = Path().apply {
                    moveTo(points[0].x * scale, points[0].y * scale)
                    for (i in 1 until points.size) {
                        lineTo(points[i].x * scale, points[i].y * scale)
                    }
                }
                drawPath(
                    path = path,
                    color = color.toComposeColor(),
                    style = Stroke(width = 2f, cap = StrokeCap.Round)
                )
            }
        } else {
            // Straight-line and arrow previews exist only while `startPoint` is set, which Release
            // clears.
            val start = startPoint
            val end = currentPoint
            if (start != null && end != null && start.isSpecified && end.isSpecified) {
                if (activeTool == "arrow") {
                    // Preview arrow
                    val previewColor = color.toComposeColor()
                    drawLine(
                        color = previewColor,
                        start = start,
                        end = end,
                        strokeWidth = 2f,
                        cap = StrokeCap.Round
                    )
                    val angle = atan2(end.y - start.y, end.x - start.x)
                    val headLength = 10f * density
                    val headAngle = Math.toRadians(30.0).toFloat()
                    val arrowPath = Path().apply {
                        moveTo(end.x, end.y)
                        lineTo(end.x - headLength * cos(angle - headAngle), end.y - headLength * sin(angle - headAngle))
                        moveTo(end.x, end.y)
                        lineTo(end.x - headLength * cos(angle + headAngle), end.y - headLength * sin(angle + headAngle))
                    }
                    drawPath(arrowPath, previewColor, style = Stroke(width = 2f, cap = StrokeCap.Round))
                    drawCircle(previewColor, radius = 12f * density, center = start, style = Stroke(2f))
                } else {
                    // The preview label is computed from the same image-space coordinates as
                    // committed lines, so it shows the value the line will have once added.
                    drawDimension(
                        color = color.toComposeColor(),
                        start = start,
                        end = end,
                        summary = buildMeasurementSummary(start / scale, end / scale, imageDensity),
                        textMeasurer = textMeasurer,
                        density = density,
                        strokeWidth = 2f,
                    )
                }
            }
        }

        // The snap indicator is drawn last so it stays above every element and the preview.
        snappedPoint?.let { snapPoint ->
            drawCircle(
                color = androidx.compose.ui.graphics.Color(0xFF00C853),
                radius = 7f * density,
                center = snapPoint,
                style = Stroke(width = 2f * density),
            )
            drawCircle(
                color = androidx.compose.ui.graphics.Color.White,
                radius = 2f * density,
                center = snapPoint,
            )
        }
    }
}

/**
 * Converts a screen position into image pixels and, when snapping is on and an edge map exists,
 * moves it to the nearest edge inside a capture radius. Callers check `scale > 0` first, since the
 * position is divided by it.
 */
fun resolveImagePosition(
    position: Offset,
    scale: Float,
    density: Float,
    edgeMap: ImageEdgeMap?,
    snapEnabled: Boolean,
): ResolvedImagePosition {
    val imagePoint = position / scale
    if (snapEnabled && edgeMap != null) {
        // A capture radius of 10 screen dp is converted into image pixels and kept at 2 or more.
        // With density 2 and scale 0.5 it is 40 image px; with density 1 and scale 10 it would be
        // 1 and is raised to 2.
        val captureRadius = (10f * density / scale).coerceAtLeast(2f)
        val nearestEdge = edgeMap.nearestEdge(imagePoint, captureRadius)
        // When no edge lies inside the radius the unsnapped point is kept and `snap` is null, and
        // callers use that null to hide the indicator.
        return ResolvedImagePosition(point = nearestEdge?.point ?: imagePoint, snap = nearestEdge)
    }

    return ResolvedImagePosition(point = imagePoint, snap = null)
}

/**
 * Each subtype declares its own `color`, so the sealed `when` reads the same property from all
 * three without an `else` branch.
 */
private val MarkupElement.awtColor: Color
    get() = when (this) {
        is MarkupElement.StraightLine -> color
        is MarkupElement.FreeHand -> color
        is MarkupElement.NumberedArrow -> color
    }

/**
 * Passes the AWT color's 0–255 integer channels, alpha included, to Compose's integer `Color`
 * constructor.
 */
private fun Color.toComposeColor() = androidx.compose.ui.graphics.Color(red, green, blue, alpha)

/**
 * Returns the shortest distance from a point to the segment between `start` and `end`, not to the
 * infinite line through them.
 */
fun distanceFromPointToLine(point: Offset, start: Offset, end: Offset): Float {
    val lengthSquared = (end - start).getDistanceSquared()
    // A zero-length segment is a single point; without this check the division below would divide
    // by zero.
    if (lengthSquared == 0f) return (point - start).getDistance()

    // `t` is the projection's position along the segment, clamped to the endpoints. For point
    // (5,5) on (0,0)–(10,0), t = 50/100 = 0.5 and the distance is 5; for (15,3), t = 1.5 is
    // clamped to 1 and the distance is √34 ≈ 5.83.
    val t = (((point.x - start.x) * (end.x - start.x) + (point.y - start.y) * (end.y - start.y)) / lengthSquared)
        .coerceIn(0f, 1f)

    val projection = Offset(
        start.x + t * (end.x - start.x),
        start.y + t * (end.y - start.y)
    )

    return (point - projection).getDistance()
}

/**
 * Hit test for a dimension line against the segments it is actually drawn with: the offset
 * dimension line and its two extension lines. Arrowheads and the label are not tested.
 */
private fun isPointNearDimension(
    point: Offset,
    start: Offset,
    end: Offset,
    threshold: Float,
    density: Float,
): Boolean {
    // When no geometry can be built for these endpoints the line cannot be hit, which keeps
    // selection consistent with `drawDimension`, which draws nothing in that case.
    val geometry = buildDimensionGeometry(start, end, density) ?: return false
    return listOf(
        geometry.dimensionStart to geometry.dimensionEnd,
        geometry.startExtensionStart to geometry.startExtensionEnd,
        geometry.endExtensionStart to geometry.endExtensionEnd,
    ).any { (segmentStart, segmentEnd) ->
        distanceFromPointToLine(point, segmentStart, segmentEnd) < threshold
    }
}

/**
 * Draws a dimension in screen pixels: two extension lines, the dimension line with filled
 * arrowheads at both ends, and the measurement's total label centred on the geometry's label
 * point.
 */
private fun DrawScope.drawDimension(
    color: androidx.compose.ui.graphics.Color,
    start: Offset,
    end: Offset,
    summary: MeasurementSummary,
    textMeasurer: TextMeasurer,
    density: Float,
    strokeWidth: Float,
) {
    val geometry = buildDimensionGeometry(start, end, density) ?: return

    // Extension lines are never thicker than 1.5 dp: at density 2 a selected width of 4 becomes 3,
    // while at density 1 they are capped at 1.5.
    val witnessStrokeWidth = min(strokeWidth, 1.5f * density)
    drawLine(color, geometry.startExtensionStart, geometry.startExtensionEnd, witnessStrokeWidth)
    drawLine(color, geometry.endExtensionStart, geometry.endExtensionEnd, witnessStrokeWidth)
    drawLine(color, geometry.dimensionStart, geometry.dimensionEnd, strokeWidth)
    drawArrowHead(color, geometry.dimensionStart, geometry.startArrowWingA, geometry.startArrowWingB)
    drawArrowHead(color, geometry.dimensionEnd, geometry.endArrowWingA, geometry.endArrowWingB)

    // Only `totalLabel` from the summary is shown; it is measured again on every draw.
    val label = textMeasurer.measure(summary.totalLabel)
    drawOutlinedText(label, geometry.labelCenter - Offset(label.size.width / 2f, label.size.height / 2f), color, density)
}

/**
 * Fills a triangle with its tip at `from` and its two wings at the given points, so the arrowhead
 * is solid, not outlined.
 */
private fun DrawScope.drawArrowHead(color: androidx.compose.ui.graphics.Color, from: Offset, wingA: Offset, wingB: Offset) {
    val arrowHead = Path().apply {
        moveTo(from.x, from.y)
        lineTo(wingA.x, wingA.y)
        lineTo(wingB.x, wingB.y)
        close()
    }
    drawPath(arrowHead, color)
}

/**
 * Keeps a label readable on any background by drawing it eight times, shifted in the outline
 * color, and then drawing it once in its own color.
 */
private fun DrawScope.drawOutlinedText(
    textLayoutResult: TextLayoutResult,
    topLeft: Offset,
    color: androidx.compose.ui.graphics.Color,
    density: Float,
) {
    val outlineOffset = 1.5f * density
    // The outline contrasts with the text: light colors above luminance 0.45 get black and dark
    // ones get white, so the blue used for selection gets a white outline.
    val outlineColor = if (color.luminance() > 0.45f) {
        androidx.compose.ui.graphics.Color.Black
    } else {
        androidx.compose.ui.graphics.Color.White
    }
    // Shifts of 1.5 dp in eight directions (four sides and four diagonals) build an outline of
    // even width around every glyph.
    listOf(
        Offset(-outlineOffset, 0f),
        Offset(outlineOffset, 0f),
        Offset(0f, -outlineOffset),
        Offset(0f, outlineOffset),
        Offset(-outlineOffset, -outlineOffset),
        Offset(outlineOffset, -outlineOffset),
        Offset(-outlineOffset, outlineOffset),
        Offset(outlineOffset, outlineOffset),
    ).forEach { delta ->
        drawText(
            textLayoutResult = textLayoutResult,
            color = outlineColor,
            topLeft = topLeft + delta,
        )
    }
    // The text in its own color is drawn last so it covers the middle of the outline copies, and a
    // soft shadow in the outline color adds extra contrast.
    drawText(
        textLayoutResult = textLayoutResult,
        color = color,
        topLeft = topLeft,
        shadow = Shadow(
            color = outlineColor.copy(alpha = 0.6f),
            offset = Offset(1f * density, 1f * density),
            blurRadius = 3f * density,
        ),
    )
}
