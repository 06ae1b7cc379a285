/*
 * Shows the workspace's image files as a vertical list of 350dp cards. Each file is decoded up
 * front into a bitmap and paired with its path. The file list, the reference path and delete come
 * from WorkspaceViewModel, and the open image path, opening and clearing come from MainViewModel.
 * Each card compares its path with both of those paths to choose its border and badges. Clicks go
 * back out: the card body opens the file, the pill and the Reference badge toggle the reference,
 * and the bin icon deletes.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.Image as SkiaImage
import org.koin.compose.viewmodel.koinViewModel
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

@Composable
fun Workspace() {
    // Both view models come from Koin's view-model support, so they are looked up through the
    // current view model store owner.
    val vm = koinViewModel<WorkspaceViewModel>()
    val main = koinViewModel<MainViewModel>()

    val files by vm.files.collectAsState(null)
    // Called with no initial value, so currentImagePath is a StateFlow and its current value is
    // used from the first frame.
    val currentImagePath by main.currentImagePath.collectAsState()
    // Starts at null, so no card is marked as the reference until the flow emits.
    val referenceImagePath by vm.referenceImagePath.collectAsState(null)
    // Every file is read and decoded here during composition, and again only when the files list
    // changes. Files that can't be read or decoded are left out, so they never show as items.
    val workspaceImages = remember(files) {
        // Order follows the files list. With three paths where the second can't be decoded, two
        // cards show, for the first and the third.
        files.orEmpty().mapNotNull { file ->
            loadBitmap(file)?.let { bitmap -> WorkspaceImage(file, bitmap) }
        }
    }

    // files is null until the flow emits, so the open image is cleared only when the workspace is
    // actually empty.
    LaunchedEffect(files) {
        if (files?.isEmpty() == true) {
            main.clearImage()
        }
    }

    Column {
        // The border gradient runs from x = 0 to x = 1 pixel and is clamped beyond that, so all
        // but the first pixel column of the border takes the half-alpha surfaceContainer color.
        LazyColumn(
            modifier = Modifier.fillMaxHeight()
                .padding(16.dp)
                .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.medium)
                .border(
                    1.dp, Brush.linearGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.surfaceContainer,
                            MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.5f)
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(1f, 0f)
                    ), MaterialTheme.shapes.medium
                )
                .clipToBounds(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Items are matched to the open and reference images by path. Toggling the item that
            // is already the reference sets it to null; any other item replaces it.
            items(workspaceImages) { image ->
                WorkItem(
                    image = image,
                    onClick = { main.openFile(File(image.path)) },
                    onDelete = { vm.onDelete(image.path) },
                    onToggleReference = { vm.setReferenceImage(if (referenceImagePath == image.path) null else image.path) },
                    isReference = referenceImagePath == image.path,
                    isActive = currentImagePath == image.path
                )
            }
        }
    }

}

/**
 * Draws one card: the decoded bitmap with the file name strip over its top, the status badges and
 * reference pill in the top corners, and a delete button at the bottom right. Every action is
 * passed in as a callback, so the card keeps no state beyond the remembered name.
 */
@Composable
private fun WorkItem(
    image: WorkspaceImage,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onToggleReference: () -> Unit,
    isReference: Boolean,
    isActive: Boolean
) {
    // Recomputed only when the path changes. Only the last extension is dropped, so
    // "/shots/login.v2.png" gives "login.v2".
    val name = remember(image.path) {
        File(image.path).nameWithoutExtension
    }

    // Modifiers apply outside in. The 350dp square loses 8dp on each side, so the border and the
    // click area cover 334dp by 350dp, and the image fills that same area.
    Box(
        modifier = Modifier
            .size(350.dp)
            .padding(horizontal = 8.dp)
            .border(
                width = when {
                    // Active is checked first, so an item that is both active and reference gets
                    // the thicker tertiary border.
                    isActive -> 3.dp
                    // With neither flag set the width is 0.dp, which equals Dp.Hairline, and
                    // Compose's border draws that as a one-pixel line, here in the surface color.
                    isReference -> 2.dp
                    else -> 0.dp
                },
                color = when {
                    // Same precedence as the width: active beats reference.
                    isActive -> MaterialTheme.colorScheme.tertiary
                    isReference -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.surface
                },
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(onClick = onClick)
    ) {
        // Box stacks children in order, so the image is drawn first and the title, badges and
        // buttons overlay it.
        Image(
            bitmap = image.bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().align(Alignment.Center),
            contentScale = ContentScale.Fit
        )

        // Box aligns children to TopStart by default, so the strip spans the top edge. The
        // reference pill and the badges are declared later, so they are drawn over its two ends.
        Text(
            name,
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceDim.copy(alpha = 0.5f))
                .padding(8.dp)
        )

        // Drawn after the name strip, so the badges at the top right sit on top of it. The pill at
        // the top left never shows together with the Reference badge.
        StatusBadges(
            isActive = isActive,
            isReference = isReference,
            onToggleReference = onToggleReference
        )

        // Only non-reference items get this pill; a reference item is toggled back through its
        // "Reference" badge instead.
        if (!isReference) {
            // A 999.dp corner radius is larger than half the label's height, so the corners are
            // fully rounded into a pill.
            Text(
                text = "Use as reference",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                        shape = RoundedCornerShape(999.dp)
                    )
                    .clickable(onClick = onToggleReference)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // Delete goes straight to the view model with no confirmation step.
        IconButton(
            onClick = onDelete,
            modifier = Modifier.align(Alignment.BottomEnd)
        ) {
            // The icon carries the "Delete" description for accessibility services and is tinted
            // with the theme's error color.
            Icon(
                Icons.Default.Delete,
                contentDescription = "Delete",
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
}

/**
 * The BoxScope receiver is what lets the row use align inside WorkItem's Box.
 */
@Composable
private fun BoxScope.StatusBadges(
    isActive: Boolean,
    isReference: Boolean,
    onToggleReference: () -> Unit
) {
    // When both flags are set, the Active badge comes first with 6dp before the Reference badge,
    // and the row stays 8dp in from the top-right corner.
    Row(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The Active badge has no click handler, so it only reports state.
        if (isActive) {
            Text(
                text = "Active",
                modifier = Modifier
                    .background(
                        color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.96f),
                        shape = RoundedCornerShape(999.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onTertiary,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // This badge shares onToggleReference with the pill, so clicking it clears the reference.
        if (isReference) {
            Text(
                text = "Reference",
                modifier = Modifier
                    .background(
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
                        shape = RoundedCornerShape(999.dp)
                    )
                    .clickable(onClick = onToggleReference)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// Returns null when the file can't be read or decoded.
private fun loadBitmap(path: String): ImageBitmap? =
    runCatching { SkiaImage.makeFromEncoded(Files.readAllBytes(Paths.get(path))).toComposeImageBitmap() }.getOrNull()
