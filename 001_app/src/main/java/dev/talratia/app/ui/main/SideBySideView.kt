/*
 * Lays out a comparison screen with a toolbar above two equal panes: a read-only reference image
 * on the left and the editable current image with its markup on the right. SideBySideView measures
 * the available space, works out one zoom that fits both painters and reports it through
 * onAutoZoom. The caller passes that zoom back in, and both panes draw at it. Scroll positions
 * come from rememberComparisonScrollStates, which copies the relative scroll of the pane being
 * moved onto the other pane while sync is on. Each pane header shows the painter's intrinsic pixel
 * size.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Color
import java.awt.image.BufferedImage
import kotlin.math.min
import kotlin.math.roundToInt

/** Shows the reference image beside the editable current image with its markup. */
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
    imageEdgeMap: ImageEdgeMap? = null,
    sourceImage: BufferedImage,
    onAutoZoom: (Float) -> Unit = {},
    onScaleChanged: (Float) -> Unit = {},
    onLineChanged: (startPx: Offset, endPx: Offset) -> Unit = { _, _ -> },
    onElementAdded: (MarkupElement) -> Unit = {},
    onElementSelected: (String?) -> Unit = {},
    onElementUpdated: (MarkupElement) -> Unit = {},
    onElementUpdateFinished: () -> Unit = {},
    onClearPinnedReference: () -> Unit = {},
    onChooseReference: () -> Unit = {},
    referenceImportInProgress: Boolean = false,
) {
    // BoxWithConstraints supplies the maxWidth and maxHeight that fitBoth reads, so the fit
    // follows the space this view actually gets.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background)
    ) {
        // Sync starts on and lives only in this composition; the toolbar button flips it, and the
        // scroll effects keyed on it restart when it changes.
        var syncViewport by remember { mutableStateOf(true) }
        // The four scroll states are remembered here rather than in each pane, so one pane's
        // scrolling can drive the other.
        val scrollStates = rememberComparisonScrollStates(syncViewport)
        // Splits the width minus the 1 dp divider between the two panes, and subtracts 104 dp of
        // height for the chrome above the images; the 24 dp padding around each image takes 48 dp
        // each way. Both results are clamped to at least 1. For example, 897 dp wide gives 448 dp
        // per pane and 400 dp inside the padding, so an 800 px wide image fits at 0.5.
        val fitBoth = {
            val paneWidth = ((maxWidth.value - 1f) / 2f - 48f).coerceAtLeast(1f)
            val paneHeight = (maxHeight.value - 104f - 48f).coerceAtLeast(1f)
            val left = fitZoom(reference.painter, paneWidth, paneHeight)
            val right = fitZoom(currentPainter, paneWidth, paneHeight)
            val sharedZoom = minOf(left, right).coerceIn(0.1f, 10f)
            if (sharedZoom.isFinite()) onAutoZoom(sharedZoom)
        }

        // Fits on first composition and again each time a different currentPainter arrives. A new
        // reference painter or a resize does not refit by itself; the user has to press the fit
        // button.
        LaunchedEffect(currentPainter) {
            fitBoth()
        }

        // Places the toolbar above the panes; the Row takes the rest of the height.
        Column(modifier = Modifier.fillMaxSize()) {
            // The fit button runs the same fitBoth lambda as the launch effect, so a manual fit
            // and an automatic fit give the same zoom.
            ComparisonToolbar(
                reference = reference,
                syncViewport = syncViewport,
                onToggleSync = { syncViewport = !syncViewport },
                onFitBoth = fitBoth,
                onClearPinnedReference = onClearPinnedReference,
                onChooseReference = onChooseReference,
                referenceImportInProgress = referenceImportInProgress,
            )
            // Both panes use weight(1f), so they split the width equally on either side of the
            // divider. This matches the (maxWidth - 1) / 2 split in fitBoth.
            Row(modifier = Modifier.fillMaxSize()) {
                // The reference pane gets the same zoom as the editor, so equal pixel sizes line
                // up across the panes, and it uses the left scroll states.
                ComparisonPane(
                    title = reference.title,
                    subtitle = "${reference.sourceLabel} • ${reference.subtitle}",
                    painter = reference.painter,
                    zoom = zoom,
                    modifier = Modifier
                        .testTag("comparison-reference")
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalScrollState = scrollStates.leftVertical,
                    horizontalScrollState = scrollStates.leftHorizontal,
                )
                // This 1 dp divider is the 1 that fitBoth subtracts before it halves the width.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(1.dp)
                        .background(MaterialTheme.colors.onSurface.copy(alpha = 0.12f))
                )
                Column(
                    modifier = Modifier
                        .testTag("comparison-current")
                        .weight(1f)
                        .fillMaxHeight()
                        .background(MaterialTheme.colors.surface)
                ) {
                    // The right pane uses the same header as the reference pane, so its dimension
                    // label comes from the current painter.
                    PaneHeader(
                        title = "Current image + markup",
                        subtitle = "Editable pane • live markup",
                        painter = currentPainter,
                    )
                    // The arguments are positional, so their order must follow Editor's parameter
                    // list. The right-hand scroll states passed here are the ones mirrored against
                    // the reference pane, and the markup callbacks go through unchanged.
                    Editor(
                        currentPainter,
                        zoom,
                        color,
                        Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        elements,
                        selectedLineId,
                        activeTool,
                        imageDensity,
                        imageEdgeMap,
                        sourceImage,
                        0.dp,
                        24.dp,
                        scrollStates.rightVertical,
                        scrollStates.rightHorizontal,
                        {},
                        onScaleChanged,
                        onLineChanged,
                        onElementAdded,
                        onElementSelected,
                        onElementUpdated,
                        onElementUpdateFinished,
                    )
                }
            }
        }
    }
}

/**
 * Keeps the left and right comparison panes linked while the user is actively scrolling one side.
 */
@Composable
private fun rememberComparisonScrollStates(syncViewport: Boolean): ComparisonScrollStates {
    // Each state is remembered, so scroll positions survive recomposition and the sync effects
    // below keep the same objects.
    val leftVertical = rememberScrollState()
    val leftHorizontal = rememberScrollState()
    val rightVertical = rememberScrollState()
    val rightHorizontal = rememberScrollState()
    // One flag is shared by all four directions. While a programmatic scroll is running, every
    // coordinate call returns at once, so the target's own effect cannot push the position back to
    // the source.
    val syncing = remember { mutableStateOf(false) }

    // Moves the target to the same relative position as the source.
    suspend fun coordinate(source: ScrollState, target: ScrollState) {
        // Nothing is mirrored while sync is off or while another mirror scroll is still running.
        if (!syncViewport || syncing.value) return
        val sourceRange = source.maxValue
        val targetRange = target.maxValue
        // Maps by fraction of each range. For example, a source at 150 of 300 gives 0.5, and a
        // target with max 800 goes to 400. A source that cannot scroll (max 0) sends the target to
        // 0.
        val fraction = if (sourceRange <= 0) 0f else source.value.toFloat() / sourceRange.toFloat()
        val destination = (fraction * targetRange.toFloat()).roundToInt()
        // Skips the scroll when the target is already there, so no needless scroll or flag change
        // happens.
        if (destination == target.value) return
        // The finally block clears the flag even when scrollTo is cancelled. Cancellation is
        // common, because each new scroll value relaunches the effect.
        syncing.value = true
        try {
            target.scrollTo(destination)
        } finally {
            syncing.value = false
        }
    }

    // The effect is keyed on the current value, so each scroll step relaunches it. The
    // isScrollInProgress check means only a pane that is being scrolled drives the other. Turning
    // sync back on does not realign the panes until the next scroll.
    LaunchedEffect(syncViewport, leftVertical.value, leftVertical.isScrollInProgress) {
        if (leftVertical.isScrollInProgress) coordinate(leftVertical, rightVertical)
    }
    LaunchedEffect(syncViewport, rightVertical.value, rightVertical.isScrollInProgress) {
        if (rightVertical.isScrollInProgress) coordinate(rightVertical, leftVertical)
    }
    LaunchedEffect(syncViewport, leftHorizontal.value, leftHorizontal.isScrollInProgress) {
        if (leftHorizontal.isScrollInProgress) coordinate(leftHorizontal, rightHorizontal)
    }
    LaunchedEffect(syncViewport, rightHorizontal.value, rightHorizontal.isScrollInProgress) {
        if (rightHorizontal.isScrollInProgress) coordinate(rightHorizontal, leftHorizontal)
    }
    // The states go in left-vertical, left-horizontal, right-vertical, right-horizontal order, and
    // callers read them by those names.
    return ComparisonScrollStates(leftVertical, leftHorizontal, rightVertical, rightHorizontal)
}

/**
 * Read-only pane that shows a painter at the given zoom inside scrollable viewports.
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
        modifier = modifier
            .background(MaterialTheme.colors.surface)
    ) {
        PaneHeader(title = title, subtitle = subtitle, painter = painter)
        // Scrolling is applied before padding, so the 24 dp margin scrolls with the image. That is
        // the 48 dp per axis that fitBoth reserves.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(verticalScrollState)
                .horizontalScroll(horizontalScrollState)
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Intrinsic pixels are used as dp and multiplied by the zoom, so an 800 px wide image
            // at 0.5 takes 400 dp. A size of zero or less becomes 1, and the zoom is floored at
            // 0.01, so the box never collapses to nothing.
            val width = painter.intrinsicSize.width.coerceAtLeast(1f)
            val height = painter.intrinsicSize.height.coerceAtLeast(1f)
            // ContentScale.Fit scales the painter into the sized box without cropping.
            Box(
                modifier = Modifier
                    .size(
                        width = (width * zoom.coerceAtLeast(0.01f)).dp,
                        height = (height * zoom.coerceAtLeast(0.01f)).dp,
                    )
                    .paint(
                        painter = painter,
                        contentScale = ContentScale.Fit,
                    )
            )
        }
    }
}

/** Pane title block with a label showing the painter's intrinsic dimensions. */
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
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted text column takes the spare width, so the dimension label sits at the
            // far end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colors.onBackground,
                    style = MaterialTheme.typography.subtitle2,
                )
                // A subtitle that is null or blank adds no second line.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = MaterialTheme.colors.onBackground.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.caption,
                    )
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            // Shows the painter's size so the two panes can be compared at a glance.
            Text(
                text = dimensionLabel(painter),
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.7f),
                style = MaterialTheme.typography.caption,
            )
        }
    }
}

/**
 * Toolbar for choosing a reference, fitting both panes, toggling viewport synchronization
 * and clearing the optional pinned reference.
 */
@Composable
private fun ComparisonToolbar(
    reference: ComparisonReferenceState,
    syncViewport: Boolean,
    onToggleSync: () -> Unit,
    onFitBoth: () -> Unit,
    onClearPinnedReference: () -> Unit,
    onChooseReference: () -> Unit,
    referenceImportInProgress: Boolean,
) {
    // The toolbar has a slight elevation to set it apart from the panes below.
    Surface(
            modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colors.surface,
        elevation = 1.dp,
    ) {
        // The title keeps each text to one line; the buttons go on to the next line when they
        // have no room beside it.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(modifier = Modifier.weight(1f).width(IntrinsicSize.Max), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = "Compare mode",
                    color = MaterialTheme.colors.onSurface,
                    style = MaterialTheme.typography.subtitle2,
                )
                Text(
                    text = "Left: ${reference.sourceLabel}. Right: editable current image with markup.",
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.caption,
                )
            }
            // The button is disabled while a reference import is running, so a second import
            // cannot start during the first.
            TextButton(onClick = onChooseReference, enabled = !referenceImportInProgress) {
                ChooseReferenceLabel(referenceImportInProgress)
            }
            TextButton(
                onClick = onFitBoth,
                content = { Text("Fit both panes", fontSize = 11.sp) },
            )
            // The label reflects the current sync state, and a click flips the state held in
            // SideBySideView.
            TextButton(onClick = onToggleSync) {
                SyncToggleLabel(syncViewport)
            }
            // The clear action appears only for a pinned reference.
            if (reference.isPinned) {
                TextButton(
                    onClick = onClearPinnedReference,
                    content = { Text("Clear pinned reference", fontSize = 11.sp) },
                )
            }
        }
    }
}

/** Zoom that fits the painter into the available area, or 1 when its size is unknown. */
private fun fitZoom(
    painter: Painter,
    availableWidth: Float,
    availableHeight: Float,
): Float {
    // Fit takes the tighter of the two axis ratios. For example, an 800 × 600 image in a 400 × 500
    // area gives min(0.5, 0.833) = 0.5.
    val width = painter.intrinsicSize.width
    val height = painter.intrinsicSize.height
    // A width or height of zero or less returns 1, so the caller's minOf still gets a usable
    // value.
    if (width <= 0f || height <= 0f) return 1f
    return min(availableWidth / width, availableHeight / height)
}

/** Label with the painter's intrinsic size in pixels, or a fallback when it is unknown. */
private fun dimensionLabel(painter: Painter): String {
    val width = painter.intrinsicSize.width
    val height = painter.intrinsicSize.height
    // Both dimensions must be positive. toInt drops any fraction, so 1920.7 wide shows as 1920.
    return if (width > 0f && height > 0f) {
        "${width.toInt()} × ${height.toInt()} px"
    } else {
        "unknown size"
    }
}
