/*
 * Shows a compare screen with a read-only reference image on the left, a 1 dp divider, and the
 * editable markup editor on the right, all under a toolbar. Zoom comes from the caller for both
 * panes. The fit action works out one zoom that fits both images and only reports it through
 * onAutoZoom, so the panes change size only when the caller passes a new zoom back in. Each pane
 * has its own vertical and horizontal scroll state. While sync is on, these are mirrored by
 * relative position. All markup events from the editor are passed straight up to the caller.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlin.math.roundToInt

@Composable
fun SideBySideView(
    reference: ComparisonReferenceState,
    currentPainter: Painter,
    zoom: Float,
    color: Color,
    modifier: Modifier = Modifier,
    elements: List<MarkupElement> = emptyList(),
    selectedLineId: String? = null,
    activeTool: String = "rule",
    imageDensity: Float = 1f,
    onAutoZoom: (Float) -> Unit = {},
    onScaleChanged: (Float) -> Unit = {},
    onLineChanged: (Offset, Offset) -> Unit = { _, _ -> },
    onElementAdded: (MarkupElement) -> Unit = {},
    onElementSelected: (String?) -> Unit = {},
    onElementUpdated: (MarkupElement) -> Unit = {},
    onElementUpdateFinished: () -> Unit = {},
    onClearPinnedReference: () -> Unit = {},
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background)
    ) {
        // The sync toggle lives only here. It starts on, and it is reset if this composable leaves
        // the composition.
        var syncViewport by remember { mutableStateOf(true) }
        val scrollStates = rememberComparisonScrollStates(syncViewport)
        val referencePainter = reference.painter

        // The lambda is keyed on the constraints scope, the images and the callback, and it reads
        // maxWidth and maxHeight when it runs. The toolbar button therefore always fits against
        // the current window size.
        val fitBoth = remember(this, reference, currentPainter, onAutoZoom) {
            {
                // One dp is taken off for the divider, and the rest is split between the two
                // equal-weight panes, with a floor of 1. For example, a maxWidth of 1001 gives 500
                // per pane.
                val paneWidth = ((maxWidth.value - 1f) / 2f).coerceAtLeast(1f)
                val paneHeight = (maxHeight.value - 104f).coerceAtLeast(1f)
                val referenceZoom = fitZoom(reference.painter, paneWidth, paneHeight)
                val currentZoom = fitZoom(currentPainter, paneWidth, paneHeight)
                // The smaller of the two fits wins, so neither image overflows its pane. For
                // example, take 500 by 696 panes. A 1000×500 reference fits at 0.5 and a 250×250
                // current image fits at 2, so 0.5 is reported. The clamp keeps the result within
                // 0.1 to 10.
                val autoZoom = minOf(referenceZoom, currentZoom).coerceIn(0.1f, 10f)
                // A size with NaN parts, as Compose uses for an unspecified size, makes the zoom
                // NaN. NaN also passes through the clamp, so this check skips the callback in that
                // case.
                if (autoZoom.isFinite()) {
                    onAutoZoom(autoZoom)
                }
            }
        }

        // This refits automatically whenever either image changes or the available space changes,
        // including on first show.
        LaunchedEffect(referencePainter, currentPainter, maxWidth, maxHeight) {
            fitBoth()
        }

        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            ComparisonToolbar(
                reference = reference,
                syncViewport = syncViewport,
                onToggleSync = { syncViewport = !syncViewport },
                onFitBoth = fitBoth,
                onClearPinnedReference = onClearPinnedReference,
            )

            Row(
                modifier = Modifier.fillMaxSize(),
            ) {
                // The subtitle always contains the bullet separator, so it is never blank and the
                // header always shows it.
                ComparisonPane(
                    title = reference.title,
                    subtitle = "${reference.sourceLabel} • ${reference.subtitle}",
                    painter = referencePainter,
                    zoom = zoom,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalScrollState = scrollStates.leftVertical,
                    horizontalScrollState = scrollStates.leftHorizontal,
                )

                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(1.dp)
                        .background(MaterialTheme.colors.onSurface.copy(alpha = 0.12f)),
                )

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(MaterialTheme.colors.surface),
                ) {
                    PaneHeader(
                        title = "Current image + markup",
                        subtitle = "Editable pane • live markup",
                        painter = currentPainter,
                    )
                    // Double-click does nothing here. The editor's scroll states come from the
                    // same synced set as the left pane, so scrolling either side can move the
                    // other.
                    Editor(
                        painter = currentPainter,
                        zoom = zoom,
                        color = color,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        elements = elements,
                        selectedLineId = selectedLineId,
                        activeTool = activeTool,
                        imageDensity = imageDensity,
                        horizontalPadding = 0.dp,
                        verticalPadding = 24.dp,
                        verticalScrollState = scrollStates.rightVertical,
                        horizontalScrollState = scrollStates.rightHorizontal,
                        onDoubleClick = {},
                        onScaleChanged = onScaleChanged,
                        onLineChanged = onLineChanged,
                        onElementAdded = onElementAdded,
                        onElementSelected = onElementSelected,
                        onElementUpdated = onElementUpdated,
                        onElementUpdateFinished = onElementUpdateFinished,
                    )
                }
            }
        }
    }
}

/**
 * Shows a painter at a given zoom inside a scrollable, padded area, with a header above it.
 * Intrinsic pixels are treated as dp at zoom 1, so an 800×600 image at zoom 0.5 becomes a 400×300
 * dp box. The box is centred when it is smaller than the pane and scrolls when it is larger.
 */
@Composable
private fun ComparisonPane(
    title: String,
    subtitle: String,
    painter: Painter,
    zoom: Float,
    modifier: Modifier = Modifier,
    verticalScrollState: ScrollState,
    horizontalScrollState: ScrollState,
) {
    Column(
        modifier = modifier.background(MaterialTheme.colors.surface),
    ) {
        PaneHeader(
            title = title,
            subtitle = subtitle,
            painter = painter,
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(verticalScrollState)
                .horizontalScroll(horizontalScrollState)
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The floor of 1 keeps an image reported as zero-sized from laying out as an empty
            // box.
            val width = painter.intrinsicSize.width.coerceAtLeast(1f)
            val height = painter.intrinsicSize.height.coerceAtLeast(1f)
            // The lower bound stops a zero or negative zoom from giving a box with no size.
            val boundedZoom = zoom.coerceAtLeast(0.01f)

            Box(
                modifier = Modifier
                    .size(
                        width = (width * boundedZoom).dp,
                        height = (height * boundedZoom).dp,
                    )
                    .paint(
                        painter = painter,
                        contentScale = ContentScale.Fit,
                    ),
            )
        }
    }
}

/**
 * Shows the title, an optional subtitle and the image's pixel size in a rounded strip. The title
 * column takes the remaining width, so long titles squeeze toward the size label and never push it
 * off.
 */
@Composable
private fun PaneHeader(
    title: String,
    subtitle: String? = null,
    painter: Painter,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colors.background,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.subtitle2,
                    color = MaterialTheme.colors.onBackground,
                )
                // A null, empty or whitespace-only subtitle leaves out the second line altogether.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.caption,
                        color = MaterialTheme.colors.onBackground.copy(alpha = 0.7f),
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            Text(
                text = painter.dimensionLabel(),
                style = MaterialTheme.typography.caption,
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.7f),
            )
        }
    }
}

/**
 * Shows the mode title and a hint naming the reference source, plus the Fit, Sync and unpin
 * buttons. The sync label reflects the state passed in. Toggling sync is left to the caller
 * through onToggleSync.
 */
@Composable
private fun ComparisonToolbar(
    reference: ComparisonReferenceState,
    syncViewport: Boolean,
    onToggleSync: () -> Unit,
    onFitBoth: () -> Unit,
    onClearPinnedReference: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colors.surface,
        elevation = 1.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = "Compare mode",
                    style = MaterialTheme.typography.subtitle2,
                    color = MaterialTheme.colors.onSurface,
                )
                Text(
                    text = "Left: ${reference.sourceLabel}. Right: editable current image with markup.",
                    style = MaterialTheme.typography.caption,
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.7f),
                )
            }

            TextButton(onClick = onFitBoth) {
                Text("Fit both")
            }
            TextButton(onClick = onToggleSync) {
                Text(if (syncViewport) "Sync on" else "Sync off")
            }
            // The unpin button appears only when the reference is pinned.
            if (reference.isPinned) {
                TextButton(onClick = onClearPinnedReference) {
                    Text("Remove pin")
                }
            }
        }
    }
}

/**
 * Creates the four scroll states and links each pair across the panes. Reading value and maxValue
 * as effect keys makes every scroll, or every change in scrollable range, restart the matching
 * effect, which pushes the position to the other pane.
 */
@Composable
private fun rememberComparisonScrollStates(syncViewport: Boolean): ComparisonScrollStates {
    val leftVertical = rememberScrollState()
    val leftHorizontal = rememberScrollState()
    val rightVertical = rememberScrollState()
    val rightHorizontal = rememberScrollState()
    // This flag is shared by all four effects. While one of them is driving a scroll, the others
    // return early instead of starting a second programmatic scroll.
    val syncing = remember { mutableStateOf(false) }

    // Including syncViewport in each key means that turning sync back on relaunches all four
    // effects, so the panes realign at once.
    LaunchedEffect(syncViewport, leftVertical.value, leftVertical.maxValue) {
        syncScrollStates(syncViewport, syncing, leftVertical, rightVertical)
    }
    LaunchedEffect(syncViewport, rightVertical.value, rightVertical.maxValue) {
        syncScrollStates(syncViewport, syncing, rightVertical, leftVertical)
    }
    LaunchedEffect(syncViewport, leftHorizontal.value, leftHorizontal.maxValue) {
        syncScrollStates(syncViewport, syncing, leftHorizontal, rightHorizontal)
    }
    LaunchedEffect(syncViewport, rightHorizontal.value, rightHorizontal.maxValue) {
        syncScrollStates(syncViewport, syncing, rightHorizontal, leftHorizontal)
    }

    return ComparisonScrollStates(
        leftVertical = leftVertical,
        leftHorizontal = leftHorizontal,
        rightVertical = rightVertical,
        rightHorizontal = rightHorizontal,
    )
}

// Mirrors the source's relative scroll position onto the target; the syncing flag stops the echo back.
private suspend fun syncScrollStates(
    syncViewport: Boolean,
    syncing: MutableState<Boolean>,
    source: ScrollState,
    target: ScrollState,
) {
    // Nothing is mirrored while sync is off, or while another mirror is in progress.
    if (!syncViewport || syncing.value) return

    val sourceMax = source.maxValue
    val targetMax = target.maxValue
    // A source that cannot scroll (max 0) counts as being at the start, so the target is sent to
    // 0. This also avoids dividing by zero.
    val sourceFraction = if (sourceMax <= 0) {
        0f
    } else {
        source.value.toFloat() / sourceMax.toFloat()
    }
    // The position is carried over as a fraction, so panes with different content sizes stay
    // aligned. For example, source 150 of 300 is 0.5, and 0.5 of a target max of 800 gives 400.
    val targetValue = (sourceFraction * targetMax).roundToInt()

    // When the target already sits at the computed position, nothing happens. This ends the
    // back-and-forth once both panes agree.
    if (targetValue != target.value) {
        syncing.value = true
        // The finally block clears the flag even if the scroll is cancelled, for example when a
        // newer scroll restarts the effect. Otherwise syncing would stay off for good.
        try {
            target.scrollTo(targetValue)
        } finally {
            syncing.value = false
        }
    }
}

/**
 * Returns the scale that fits the whole image inside the given box, which is the tighter of the
 * width and height ratios. A missing or non-positive size falls back to 1.
 */
private fun fitZoom(
    painter: Painter,
    availableWidth: Float,
    availableHeight: Float,
): Float {
    val width = painter.intrinsicSize.width
    val height = painter.intrinsicSize.height
    if (width <= 0f || height <= 0f) return 1f

    return minOf(
        availableWidth / width,
        availableHeight / height,
    )
}

/**
 * The pixel sizes are truncated rather than rounded, so 1023.7 shows as 1023. A size that is zero,
 * negative or NaN fails the positive check and shows as unknown.
 */
private fun Painter.dimensionLabel(): String {
    val width = intrinsicSize.width
    val height = intrinsicSize.height

    return if (width > 0f && height > 0f) {
        "${width.toInt()} × ${height.toInt()} px"
    } else {
        "unknown size"
    }
}
