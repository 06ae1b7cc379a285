/*
 * Shows a source image with its markup elements (straight lines, free-hand strokes and numbered
 * arrows) and turns pointer press, move and release events into drawing, selecting and
 * handle-dragging. Stored element geometry is in image coordinates, while the in-progress start,
 * current and snapped points are in display coordinates, so values move between the two by
 * multiplying or dividing by scale. A press first tries to grab a handle of the selected element,
 * then tries to select an element, and otherwise starts a draft. Moves update the draft or the
 * dragged element, and release commits the draft through onElementAdded or ends the drag, then
 * clears all gesture state. The composited preview includes the draft, and the canvas draws
 * selection handles and a snap marker over it.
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
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity

import java.awt.Color
import java.awt.Cursor
import java.awt.image.BufferedImage

/**
 * Gesture state is held locally and every change goes out through callbacks, so the caller owns
 * the element list and must pass updates back through elements and selectedLineId before drags and
 * selection become visible. Any activeTool other than "arrow" or "free_hand", including null,
 * draws straight lines.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Markup(
    modifier: Modifier = Modifier,
    elements: List<MarkupElement> = emptyList(),
    imageEdgeMap: ImageEdgeMap? = null,
    sourceImage: BufferedImage,
    sourcePainter: Painter,
    selectedLineId: String? = null,
    color: Color,
    // Добавляем информацию об активном инструменте.
    activeTool: String? = "rule",
    scale: Float = 1f,
    imageDensity: Float = 1f,
    onLineChanged: (Offset?, Offset?) -> Unit = { _, _ -> },
    onElementAdded: (MarkupElement) -> Unit = {},
    onElementSelected: (String?) -> Unit = {},
    onElementUpdated: (MarkupElement) -> Unit = {},
    // Коллбек для завершения перетаскивания
    onElementUpdateFinished: () -> Unit = {},
) {
    // Используем sourceImage как ключ, чтобы состояние сбрасывалось при загрузке нового изображения.
    var startPoint by remember(sourceImage) { mutableStateOf<Offset?>(null) }
    // Holds display coordinates that follow the pointer, and together with startPoint it defines
    // the line or arrow draft.
    var currentPoint by remember(sourceImage) { mutableStateOf<Offset?>(null) }
    // Holds image coordinates, unlike startPoint and currentPoint, because each point is divided
    // by scale before it is appended.
    var freeHandPoints by remember(sourceImage) { mutableStateOf<List<Offset>>(emptyList()) }

    // Состояние для отслеживания перетаскивания точек
    var draggingLineId by remember(sourceImage) { mutableStateOf<String?>(null) }
    // START means start for a straight line and position for an arrow, and END means end for both.
    var draggingPointType by remember(sourceImage) { mutableStateOf<DraggingPointType?>(null) }
    // Holds the display position of the edge point the last resolve snapped to, or null, and the
    // canvas draws a marker there.
    var snappedPoint by remember(sourceImage) { mutableStateOf<Offset?>(null) }

    // Состояние для динамической иконки курсора
    var hoverCursor by remember(sourceImage) {
        // Only the move handler replaces this icon, and it does so only when the computed icon
        // differs.
        mutableStateOf<PointerIcon>(PointerIcon(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)))
    }

    // Uses the screen density for the snap search radius and the marker size, while imageDensity
    // scales the hit zones.
    val density = LocalDensity.current.density
    // Handle sizes are raw display pixels and are not multiplied by density. Hit tests use twice
    // this value (10) for line handles and four times it (20) for arrow handles.
    val handleRadius = 5f
    // Sets the display-pixel distance within which the pointer counts as touching a segment or
    // free-hand point.
    val selectionThreshold = 10f

    // Черновой элемент, который сейчас рисуется, в координатах изображения
    val draft: MarkupElement? = when {
        // A non-positive scale gives no draft, because the points would be divided by it.
        scale <= 0f -> null
        // A stroke needs at least two points, so a press with no movement shows no free-hand
        // draft.
        activeTool == "free_hand" && freeHandPoints.size > 1 ->
            MarkupElement.FreeHand(
                id = "draft",
                points = freeHandPoints,
                color = color,
            )
        // The draft gets the next number above the highest existing one, so arrows 1 and 4 give 5
        // and no arrows give 1. The release handler uses the same rule, so the preview number
        // matches the committed one.
        startPoint != null && currentPoint != null && activeTool == "arrow" ->
            MarkupElement.NumberedArrow(
                id = "draft",
                position = startPoint!! / scale,
                end = currentPoint!! / scale,
                number = (elements.filterIsInstance<MarkupElement.NumberedArrow>()
                    .maxOfOrNull { value -> value.number } ?: 0) + 1,
                color = color,
            )
        // Every other tool with both points set gets a straight-line draft, which covers "rule"
        // and null.
        startPoint != null && currentPoint != null ->
            MarkupElement.StraightLine(
                id = "draft",
                start = startPoint!! / scale,
                end = currentPoint!! / scale,
                color = color,
            )
        else -> null
    }

    // The draft is appended after the committed elements, so it goes through the same rendering
    // path and is drawn with them.
    val editorPreviewImage = rememberEditorPreview(
        source = sourceImage,
        sourcePainter = sourcePainter,
        elements = if (draft == null) elements else elements + draft,
        density = imageDensity,
    )

    // Handlers are chained on one modifier, and each reads the gesture state that the others
    // write.
    val markupModifier = modifier.fillMaxSize().pointerHoverIcon(hoverCursor)
        .onPointerEvent(PointerEventType.Move) {
            // Only the first pointer change is used, and an event with no changes is ignored.
            val change = it.changes.firstOrNull() ?: return@onPointerEvent
            val position = change.position

            // --- Логика "перетаскивания" (вне зависимости от выбранного тула) ---
            val draggingId = draggingLineId
            val pointType = draggingPointType
            // Dragging takes priority over drawing whatever the tool is. Both fields are set only
            // by the press handler when it grabs a handle.
            if (draggingId != null && pointType != null && scale > 0f) {
                // Each move copies the current element from elements and sets one endpoint to the
                // absolute pointer position, so no movement delta builds up between events.
                val originalElement = elements.find { element -> element.id == draggingId }

                if (originalElement is MarkupElement.StraightLine) {
                    // A dragged line endpoint snaps to an edge whenever Shift is held, even when
                    // the active tool is not "rule".
                    val imageResolvedPosition = resolveImagePosition(
                        position = position,
                        scale = scale,
                        density = density,
                        edgeMap = imageEdgeMap,
                        snapEnabled = it.keyboardModifiers.isShiftPressed,
                    )
                    // Converts the snapped image point back to display coordinates for the marker.
                    snappedPoint = imageResolvedPosition.snap?.point?.times(scale)
                    val updatedElement = when (pointType) {
                        DraggingPointType.START -> originalElement.copy(start = imageResolvedPosition.point)
                        DraggingPointType.END -> originalElement.copy(end = imageResolvedPosition.point)
                    }
                    onElementUpdated(updatedElement)
                } else if (originalElement is MarkupElement.NumberedArrow) {
                    // Arrow endpoints never snap, and the raw pointer position divided by scale is
                    // used directly.
                    snappedPoint = null
                    val updatedElement = when (pointType) {
                        DraggingPointType.START -> originalElement.copy(position = position / scale)
                        DraggingPointType.END -> originalElement.copy(end = position / scale)
                    }
                    onElementUpdated(updatedElement)
                }
            } else if (startPoint != null && scale > 0f) {
                // --- Логика "рисования/перемещения новой линии" (зависит от тула) ---
                if (activeTool == "free_hand") {
                    snappedPoint = null
                    // Every move event appends one image point, with no thinning or deduplication.
                    freeHandPoints = freeHandPoints + (position / scale)
                } else {
                    // New drafts snap only with the "rule" tool and Shift held, so arrows are
                    // always drawn from raw positions.
                    val imageResolvedPosition = resolveImagePosition(
                        position = position,
                        scale = scale,
                        density = density,
                        edgeMap = imageEdgeMap,
                        snapEnabled = activeTool == "rule" && it.keyboardModifiers.isShiftPressed,
                    )
                    // Stores the resolved image point scaled back to display, so a snapped
                    // location replaces the raw pointer.
                    currentPoint = imageResolvedPosition.point * scale
                    snappedPoint = imageResolvedPosition.snap?.point?.times(scale)
                    // The callback receives display coordinates, and the release handler later
                    // sends (null, null).
                    onLineChanged(startPoint, currentPoint)
                }
            }

            // --- Логика смены иконки курсора ---
            var newCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) // Default

            // The cursor is recomputed on every move, including during drags and drafts.
            val selected = elements.find { element -> element.id == selectedLineId }
            var isOverHandle = false
            if (selected is MarkupElement.StraightLine) {
                val displayStart = selected.start * scale
                val displayEnd = selected.end * scale
                // The line handle zone is 10 display pixels (handleRadius * 2), and the press
                // handler uses the same value to start a drag.
                if ((position - displayStart).getDistance() < handleRadius * 2 || (position - displayEnd).getDistance() < handleRadius * 2) {
                    isOverHandle = true
                }
            } else if (selected is MarkupElement.NumberedArrow) {
                val displayPosition = selected.position * scale
                val displayEnd = selected.end * scale
                // The arrow handle zone is 20 display pixels (handleRadius * 4), matching the
                // press handler.
                if ((position - displayPosition).getDistance() < handleRadius * 4 || (position - displayEnd).getDistance() < handleRadius * 4) {
                    isOverHandle = true
                }
            }

            // A hand cursor over a handle takes precedence over the element hover test and the
            // tool crosshair.
            if (isOverHandle) {
                newCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            } else {
                // Проверяем, находится ли курсор над каким-либо элементом
                val isNearLine = elements.any { element ->
                    when (element) {
                        is MarkupElement.StraightLine -> {
                            val displayStart = element.start * scale
                            val displayEnd = element.end * scale
                            // The line counts as hovered when the pointer is near any of the three
                            // segments built by buildDimensionGeometry, not only the span from
                            // start to end.
                            isPointNearDimension(
                                point = position,
                                start = displayStart,
                                end = displayEnd,
                                threshold = selectionThreshold,
                                densityScale = imageDensity * scale,
                            )
                        }
                        is MarkupElement.FreeHand -> {
                            // Only the stored vertices are tested, so a pointer over a long gap
                            // between two widely spaced points is not a hit.
                            element.points.any { p ->
                                (p * scale - position).getDistance() < selectionThreshold
                            }
                        }
                        is MarkupElement.NumberedArrow -> {
                            // An arrow is hit within max(20, 12 * imageDensity * scale) of its
                            // position, for example 36 at imageDensity 2 and scale 1.5, or within
                            // 10 pixels of its shaft.
                            val displayPosition = element.position * scale
                            val displayEnd = element.end * scale
                            (displayPosition - position).getDistance() <
                                maxOf(selectionThreshold * 2, 12f * imageDensity * scale) ||
                                distanceFromPointToLine(position, displayPosition, displayEnd) < selectionThreshold
                        }
                    }
                }
                if (isNearLine) {
                    newCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                }
            }
            // The crosshair appears only for the three drawing tools and only when nothing under
            // the pointer asked for a hand.
            if ((activeTool == "rule" || activeTool == "arrow" || activeTool == "free_hand") &&
                newCursor.type == Cursor.DEFAULT_CURSOR
            ) {
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)
            }
            val newPointerIcon = PointerIcon(newCursor)

            // The state is written only when the icon changes, so moves that keep the same cursor
            // leave it untouched.
            if (hoverCursor != newPointerIcon) {
                hoverCursor = newPointerIcon
            }
        }
        .onPointerEvent(PointerEventType.Press) {
            val change = it.changes.firstOrNull() ?: return@onPointerEvent
            val position = change.position
            val selected = elements.find { element -> element.id == selectedLineId }
            // A handle grab is checked before element hit-testing, and the start handle before the
            // end handle. Each early return stops the press from changing the selection or
            // starting a draft.
            if (selected is MarkupElement.StraightLine) {
                val displayStart = selected.start * scale
                val displayEnd = selected.end * scale
                if ((position - displayStart).getDistance() < handleRadius * 2) {
                    draggingLineId = selected.id
                    draggingPointType = DraggingPointType.START
                    return@onPointerEvent
                }
                if ((position - displayEnd).getDistance() < handleRadius * 2) {
                    draggingLineId = selected.id
                    draggingPointType = DraggingPointType.END
                    return@onPointerEvent
                }
            } else if (selected is MarkupElement.NumberedArrow) {
                val displayPosition = selected.position * scale
                val displayEnd = selected.end * scale
                if ((position - displayPosition).getDistance() < handleRadius * 4) {
                    draggingLineId = selected.id
                    draggingPointType = DraggingPointType.START
                    return@onPointerEvent
                }
                if ((position - displayEnd).getDistance() < handleRadius * 4) {
                    draggingLineId = selected.id
                    draggingPointType = DraggingPointType.END
                    return@onPointerEvent
                }
            }

            // find returns the first match in list order, so where elements overlap the one
            // earliest in the list is selected.
            val clickedElement = elements.find { element ->
                when (element) {
                    is MarkupElement.StraightLine -> {
                        val displayStart = element.start * scale
                        val displayEnd = element.end * scale
                        isPointNearDimension(
                            point = position,
                            start = displayStart,
                            end = displayEnd,
                            threshold = selectionThreshold,
                            densityScale = imageDensity * scale,
                        )
                    }
                    is MarkupElement.FreeHand -> {
                        element.points.any { p ->
                            (p * scale - position).getDistance() < selectionThreshold
                        }
                    }
                    is MarkupElement.NumberedArrow -> {
                        val displayPosition = element.position * scale
                        val displayEnd = element.end * scale
                        (displayPosition - position).getDistance() <
                            maxOf(selectionThreshold * 2, 12f * imageDensity * scale) ||
                            distanceFromPointToLine(position, displayPosition, displayEnd) < selectionThreshold
                    }
                }
            }
            if (clickedElement != null) {
                // Selecting leaves startPoint null, so the move and release handlers neither draw
                // nor commit anything for this press.
                onElementSelected(clickedElement.id)
            } else if (scale > 0f) {
                // A press on empty space clears the selection and then begins a new element.
                onElementSelected(null)

                // --- Логика начала нового элемента зависит от активного инструмента ---
                if (activeTool == "free_hand") {
                    // For free-hand, startPoint serves only as the in-progress flag for the move
                    // handler. currentPoint stays null, so no straight-line draft appears.
                    startPoint = position
                    snappedPoint = null
                    freeHandPoints = listOf(position / scale)
                } else { // "rule" или "arrow"
                    val imageResolvedPosition = resolveImagePosition(
                        position = position,
                        scale = scale,
                        density = density,
                        edgeMap = imageEdgeMap,
                        snapEnabled = activeTool == "rule" && it.keyboardModifiers.isShiftPressed,
                    )
                    val imagePoint = imageResolvedPosition.point
                    // Start and current begin at the same resolved point, so the draft starts with
                    // zero length until the pointer moves.
                    startPoint = imagePoint * scale
                    currentPoint = imagePoint * scale
                    snappedPoint = imageResolvedPosition.snap?.point?.times(scale)
                    onLineChanged(startPoint, currentPoint)
                }
            }
        }
        .onPointerEvent(PointerEventType.Release) {
            // This flag is read before the state is cleared below, because it decides between
            // committing a draft and finishing a drag.
            val wasDragging = draggingLineId != null
            // Создание элемента при отпускании кнопки мыши (только если это не был результат перетаскивания)
            if (!wasDragging && scale > 0f) {
                // Arrows have no minimum length, so a press and release without movement adds an
                // arrow whose two points are equal.
                if (activeTool == "arrow") {
                    // Uses the same numbering as the arrow draft, so the committed arrow keeps the
                    // number shown while drawing.
                    val nextNumber = (elements.filterIsInstance<MarkupElement.NumberedArrow>()
                        .maxOfOrNull { value -> value.number } ?: 0) + 1
                    val start = startPoint
                    val end = currentPoint
                    if (start != null && end != null) {
                        // Добавляем стрелку (направление зависит от того, в каком направлении тянули)
                        onElementAdded(
                            MarkupElement.NumberedArrow(
                                position = start / scale,
                                end = end / scale,
                                number = nextNumber,
                                color = color,
                                note = "",
                            ),
                        )
                    }
                } else if (activeTool == "free_hand") {
                    // A stroke with a single point is discarded, but the point list is cleared in
                    // both cases.
                    if (freeHandPoints.size > 1) {
                        onElementAdded(
                            MarkupElement.FreeHand(
                                points = freeHandPoints,
                                color = color,
                            ),
                        )
                    }
                    freeHandPoints = emptyList()
                } else { // "rule"
                    val start = startPoint
                    val end = currentPoint
                    // Lines no longer than 2 display pixels are dropped. For example, start
                    // (10,10) and end (11,11) are 1.41 apart and add nothing.
                    if (start != null && end != null && (start - end).getDistance() > 2f) {
                        onElementAdded(
                            MarkupElement.StraightLine(
                                start = start / scale,
                                end = end / scale,
                                color = color,
                            ),
                        )
                    }
                }
            }

            // Если завершили перетаскивание, вызываем коллбек
            if (wasDragging) {
                // Fires once after the series of onElementUpdated calls made while moving.
                onElementUpdateFinished()
            }

            // Both ends are cleared, so a later free-hand press shows no line draft from a stale end.
            startPoint = null
            currentPoint = null
            draggingLineId = null
            draggingPointType = null
            snappedPoint = null
            // Passing nulls tells the caller that no line is in progress any more.
            onLineChanged(null, null)
        }

    Canvas(modifier = markupModifier) {
        // Draws the composited image and markup scaled to the canvas size, under the handles and
        // snap marker.
        with(editorPreviewImage) {
            this@Canvas.draw(size)
        }

        // Рисуем ручки выделения поверх всего
        val selected = elements.find { element -> element.id == selectedLineId }
        // Handles are drawn at display coordinates, and no handle is drawn when selectedLineId
        // matches no element.
        when (selected) {
            is MarkupElement.StraightLine -> {
                drawCircle(
                    color = ComposeColor.Blue,
                    radius = handleRadius,
                    center = selected.start * scale,
                )
                drawCircle(
                    color = ComposeColor.Blue,
                    radius = handleRadius,
                    center = selected.end * scale,
                )
            }
            is MarkupElement.NumberedArrow -> {
                drawCircle(
                    color = ComposeColor.Blue,
                    radius = handleRadius,
                    center = selected.position * scale,
                )
                drawCircle(
                    color = ComposeColor.Blue,
                    radius = handleRadius,
                    center = selected.end * scale,
                )
            }
            is MarkupElement.FreeHand -> {
                // Для FreeHand подсвечиваем все точки линии
                selected.points.filter { p -> p.isSpecified }.forEach { p ->
                    drawCircle(
                        color = ComposeColor.Blue.copy(alpha = 0.3f),
                        radius = handleRadius,
                        center = p * scale,
                    )
                }
            }
            null -> Unit
        }

        // Рисуем "прилипшую" точку
        if (snappedPoint != null) {
            // The snap marker's radius and stroke scale with screen density, unlike the selection
            // handles.
            drawCircle(
                color = ComposeColor(0xFF00C853),
                radius = 7f * density,
                center = snappedPoint!!,
                style = Stroke(width = 2f * density),
            )
            drawCircle(
                color = ComposeColor.White,
                radius = 2f * density,
                center = snappedPoint!!,
            )
        }
    }
}

/**
 * Converts a display position to image coordinates and, when snapping is enabled and an edge map
 * exists, replaces it with the nearest edge point. The returned snap is non-null only when an edge
 * was found.
 */
fun resolveImagePosition(
    position: Offset,
    scale: Float,
    density: Float,
    edgeMap: ImageEdgeMap?,
    snapEnabled: Boolean,
): ResolvedImagePosition {
    val imagePoint = position / scale
    return if (snapEnabled && edgeMap != null) {
        // Keep the edge search radius stable on screen across zoom levels.
        val searchRadius = (10f * density / scale).coerceAtLeast(2f)
        val snap = edgeMap.nearestEdge(imagePoint, searchRadius)
        // When no edge lies within the radius, the raw image point is kept and snap stays null.
        ResolvedImagePosition(point = snap?.point ?: imagePoint, snap = snap)
    } else {
        ResolvedImagePosition(point = imagePoint, snap = null)
    }
}

/**
 * Вспомогательная функция для расчета расстояния от точки до отрезка.
 */
fun distanceFromPointToLine(point: Offset, start: Offset, end: Offset): Float {
    // Projects the point onto the segment and clamps it to the ends. For start (0,0), end (10,0)
    // and point (5,3), t is 50/100 = 0.5, the projection is (5,0) and the distance is 3.
    val l2 = (start - end).getDistanceSquared()
    // A zero-length segment would divide by zero, so the distance is taken to the single point.
    if (l2 == 0f) {
        return (point - start).getDistance()
    }
    val t = ((point.x - start.x) * (end.x - start.x) + (point.y - start.y) * (end.y - start.y)) / l2
    // Clamping measures to the nearest endpoint beyond the segment. Point (15,4) gives t = 1.5,
    // which becomes 1, so the projection is (10,0) and the distance is about 6.4.
    val tClamped = t.coerceIn(0f, 1f)
    val projection = Offset(
        x = start.x + tClamped * (end.x - start.x),
        y = start.y + tClamped * (end.y - start.y),
    )
    return (point - projection).getDistance()
}

/**
 * Returns true when the point lies within threshold of the main segment or of either of its two
 * extension segments. All inputs are display coordinates, and densityScale is passed through to
 * the geometry builder.
 */
private fun isPointNearDimension(
    point: Offset,
    start: Offset,
    end: Offset,
    threshold: Float,
    densityScale: Float,
): Boolean {
    // When no geometry can be built, the line cannot be hit by the pointer.
    val geometry = buildDimensionGeometry(start, end, densityScale) ?: return false
    return listOf(
        geometry.dimensionStart to geometry.dimensionEnd,
        geometry.startExtensionStart to geometry.startExtensionEnd,
        geometry.endExtensionStart to geometry.endExtensionEnd,
    ).any { (a, b) -> distanceFromPointToLine(point, a, b) < threshold }
}
