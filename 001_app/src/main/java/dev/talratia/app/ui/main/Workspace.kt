/*
 * Shows the workspace's image files as a scrolling column of cards. Each card has a lazily loaded
 * thumbnail, a name, state badges, a reference toggle and a delete button. Workspace reads the
 * files, the reference path and an error from WorkspaceViewModel, and the open image path from
 * MainViewModel. It routes opening back to MainViewModel and delete and reference changes to
 * WorkspaceViewModel. WorkItem draws one card from plain values and callbacks, and StatusBadges
 * draws its chips. A card is marked active or reference by comparing path strings.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.compose.viewmodel.koinViewModel
import java.io.File

/**
 * Both view models come from Koin. main can be passed in by the caller, while the workspace view
 * model is always fetched here.
 */
@Composable
fun Workspace(
    main: MainViewModel = koinViewModel()
) {
    val vm = koinViewModel<WorkspaceViewModel>()
    val files by vm.files.collectAsState(initial = null)

    // currentImagePath and error are collected without an initial value, so they are StateFlows
    // and start from their own current values. The other two flows start from null.
    val currentImagePath by main.currentImagePath.collectAsState()
    // This is null until the first emission, so at first no card is marked as reference.
    val referenceImagePath by vm.referenceImagePath.collectAsState(initial = null)
    val error by vm.error.collectAsState()

    // files is null until the first real list arrives, so the open image is cleared only when the
    // workspace is actually empty.
    LaunchedEffect(files) {
        if (files?.isEmpty() == true) {
            main.clearImage()
        }
    }

    // The Column has no modifier, so it sizes itself to its children within whatever space the
    // caller gives.
    Column {
        // The message and its retry button appear only while error is non-null.
        error?.let {
            // The text from the view model is shown as is, in the theme's error colour.
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error
            )
            // Retry only calls vm.retry. The message stays on screen until the view model sets
            // error back to null.
            TextButton(
                onClick = {
                    vm.retry()
                }
            ) {
                Text("Повторить")
            }
        }

        // fillMaxHeight lets the list take the height left in the column. Padding comes before
        // background, so there is a 16.dp margin outside the surface. The gradient runs from x=0
        // to x=1 px and clamps after that, so past the first pixel the border is the
        // half-transparent end colour.
        LazyColumn(
            modifier = Modifier
                .fillMaxHeight()
                .padding(16.dp)
                .background(
                    color = MaterialTheme.colorScheme.surface,
                    shape = MaterialTheme.shapes.medium
                )
                .border(
                    width = 1.dp,
                    brush = Brush.linearGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.surfaceContainer,
                            MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.5f)
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(1f, 0f)
                    ),
                    shape = MaterialTheme.shapes.medium
                )
                .clipToBounds(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Keying by path keeps each card's remembered error and loaded bitmap attached to its
            // file when items are added, removed or reordered.
            items(files.orEmpty(), key = { it.path }) { file ->
                var thumbnailError by remember(file) { mutableStateOf<String?>(null) }
                // Thumbnail is loaded per file; a failure is shown in place of the image
                val bitmap by produceState<ImageBitmap?>(initialValue = null, file) {
                    // Keyed on the entry, whose modified time and length change with the file, so
                    // a changed file reloads its thumbnail. The produced state outlives key
                    // changes, so the previous bitmap is cleared while the new one loads.
                    value = null
                    // thumbnailError is remembered per entry and cleared together with the bitmap.
                    // A reload after a failure therefore shows the loading text, not the old
                    // error.
                    thumbnailError = null
                    // try is an expression here, so a successful load stores the bitmap and a
                    // failure stores the null from the catch branch.
                    value = try {
                        // Thumbnails are loaded off the main thread.
                        withContext(Dispatchers.IO) { vm.thumbnail(file.path) }
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation on entry change or leaving composition is not
                        // shown as an error.
                        throw e
                    } catch (e: Exception) {
                        // e.message can be null, and then only the prefix is shown.
                        thumbnailError = "Не удалось загрузить превью: ${e.message.orEmpty()}"
                        // A null bitmap together with a set error makes the card show the message
                        // instead of an image.
                        null
                    }
                }

                // WorkspaceImage is rebuilt on every recomposition so that it carries the latest
                // bitmap from produceState.
                WorkItem(
                    image = WorkspaceImage(file.path, bitmap),
                    onClick = { main.openFile(File(file.path)) },
                    onDelete = { vm.onDelete(file.path) },
                    // Selecting the current reference again clears it.
                    onToggleReference = {
                        vm.setReferenceImage(if (referenceImagePath == file.path) null else file.path)
                    },
                    isReference = referenceImagePath == file.path,
                    isActive = currentImagePath == file.path,
                    thumbnailError = thumbnailError
                )
            }
        }
    }
}

/**
 * Draws a 350.dp square card: a one-line title, then the thumbnail or its status text, then the
 * badges, the reference chip and the delete button. It keeps no state of its own except the
 * remembered name. Every change comes in through its parameters and goes out through the three
 * callbacks.
 */
@Composable
internal fun WorkItem(
    image: WorkspaceImage,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onToggleReference: () -> Unit,
    isReference: Boolean,
    isActive: Boolean,
    thumbnailError: String?
) {
    // Only the file name is shown, without its extension: "/x/cat.photo.png" gives "cat.photo".
    val name = remember(image.path) {File(image.path).nameWithoutExtension}
    // Active takes precedence over reference, so a card that is both gets the 3.dp tertiary
    // border. Neither gives a 0.dp border.
    val borderWidth = when {
        isActive -> 3.dp
        isReference -> 2.dp
        else -> 0.dp
    }
    // The colour follows the same precedence as the width. With neither flag set the surface
    // colour is used, but the width is 0.dp then.
    val borderColor = when {
        isActive -> MaterialTheme.colorScheme.tertiary
        isReference -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.surface
    }

    // The whole card opens the image. The inner clickable chips handle their own taps, so tapping
    // them toggles the reference and does not open the image.
    Column(
        modifier = Modifier
            .size(350.dp)
            .padding(horizontal = 8.dp)
            .border(
                width = borderWidth,
                color = borderColor,
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(
                enabled = true,
                onClick = onClick
            )
    ) {
        // The horizontal padding sits outside the border and the click area, so the title and
        // everything below it span 350 − 16 = 334.dp. A long name is cut to one line with an
        // ellipsis.
        Text(
            text = name,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colorScheme.surfaceDim.copy(alpha = 0.5f)
                )
                .padding(8.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // weight(1f) gives the image whatever height the fixed 350.dp card has left after the
        // title and the bottom row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // A loaded bitmap fills the box with ContentScale.Fit, which keeps its aspect ratio.
            // For example, a 1080×2400 screenshot in a box 250 high is drawn about 112 wide and
            // 250 high.
            image.bitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }

            // A null bitmap covers both the loading and failed states. thumbnailError tells them
            // apart.
            if (image.bitmap == null) {
                Text(
                    text = thumbnailError ?: "Загрузка…",
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The badges come first in the row, so the reference chip follows them when it is
            // shown.
            StatusBadges(
                isActive = isActive,
                isReference = isReference,
                onToggleReference = onToggleReference
            )

            // When the card is already the reference, this chip is hidden and the "Reference"
            // badge becomes the toggle instead, so toggling is always reachable.
            if (!isReference) {
                // clickable comes before padding, so the tap area covers the whole padded pill.
                // The 999.dp corner radius makes both ends fully round.
                Text(
                    text = "Use as reference",
                    modifier = Modifier
                        .background(
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                            RoundedCornerShape(999.dp)
                        )
                        .clickable(
                            onClick = onToggleReference
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // The Spacer takes all the remaining width, so the delete button sits at the end of
            // the row whatever badges are shown.
            Spacer(modifier = Modifier.weight(1f))

            // onDelete takes no arguments. Workspace binds it to vm.onDelete with this card's
            // path.
            IconButton(
                onClick = onDelete,
                modifier = Modifier
            ) {
                // contentDescription gives the icon an accessible name, and the error tint sets it
                // apart from the other controls.
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "Delete",
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

/**
 * Draws zero, one or two chips, and only the Reference chip is clickable. Tapping it calls the
 * same toggle as the other chip. In Workspace that toggle clears the reference, because this card
 * is already the reference.
 */
@Composable
private fun StatusBadges(
    isActive: Boolean,
    isReference: Boolean,
    onToggleReference: () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // "Active" is placed before "Reference", so a card with both shows them in that order.
        if (isActive) {
            Text(
                text = "Active",
                modifier = Modifier
                    .background(
                        MaterialTheme.colorScheme.tertiary.copy(alpha = 0.96f),
                        RoundedCornerShape(999.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onTertiary,
                style = MaterialTheme.typography.labelSmall
            )
        }
        if (isReference) {
            Text(
                text = "Reference",
                modifier = Modifier
                    .background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
                        RoundedCornerShape(999.dp)
                    )
                    .clickable(
                        onClick = onToggleReference
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
