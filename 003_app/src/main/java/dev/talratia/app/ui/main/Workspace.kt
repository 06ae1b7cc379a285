/*
 * Lists the workspace's image paths in a scrolling column, and each card decodes its own file and
 * shows it within a 350dp square with the file name on top. Clicking a card opens the file through
 * MainViewModel, and its bin button deletes it through WorkspaceViewModel. A file that can't be
 * decoded shows as a 200dp placeholder icon instead.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.Image
import org.koin.compose.viewmodel.koinViewModel
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

@Composable
fun Workspace() {

    // Both view models are resolved by Koin against the current view model store owner.
    val vm = koinViewModel<WorkspaceViewModel>()
    val main = koinViewModel<MainViewModel>()

    // Starts as an empty list, so nothing is shown until the flow first emits.
    val files by vm.files.collectAsState(emptyList())

    Column {
        // The gradient's start and end are in pixels, so the fade covers only the first pixel. The
        // rest of the border takes the half-alpha end color.
        LazyColumn(
            modifier = Modifier
                .fillMaxHeight()
                .padding(16.dp)
                .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.medium)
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

            // Items carry no key, so composed cards are reused by position. When the path at a
            // position changes, the remember(path) blocks in WorkItem read and decode the new
            // file.
            items(files) { file ->

                WorkItem(
                    file,
                    onClick = { main.openFile(File(file)) },
                    onDelete = { vm.onDelete(file) }
                )
            }
        }
    }
}

/**
 * Each card decodes its own file, so decoding happens only for the items the LazyColumn actually
 * composes.
 */
@Composable
private fun WorkItem(
    path: String,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {

    // Null when the file can't be read or decoded as an image
    val bitmap = remember(path) {
        // Any failure to read the file or decode it as an image becomes null, so this item shows
        // the placeholder instead of throwing. The result is cached per path, so the file is not
        // read again while the item stays composed with the same path.
        runCatching {
            // The whole file is read into memory before decoding, on the thread that runs
            // composition.
            val bytes = Files.readAllBytes(Paths.get(path))

            // Only the bytes are passed to Skia, so the extension in the path plays no part in
            // choosing the decoder.
            Image.makeFromEncoded(bytes)
                .toComposeImageBitmap()
        }.getOrNull()
    }

    val name = remember(path) {
        // Only the last extension is dropped, e.g. "/pics/photo.final.png" gives "photo.final".
        File(path).nameWithoutExtension
    }

    // An entry that can't be decoded gets only the 200dp placeholder, with no click to open it and
    // no delete button.
    if (bitmap != null) {
        // Unlike the placeholder, this card is clickable over its whole 350dp square, and it has
        // no border.
        Box(
            modifier = Modifier
                .size(350.dp)
                .clickable(
                    onClick = onClick
                )
        ) {

            // With no size modifier, the image is measured at its pixel size, limited to the 350dp
            // box. The default Fit scaling keeps its aspect ratio when it has to shrink, and
            // smaller images stay small and centred.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center)
            )

            // Box children stack in the order they are declared, so the name strip draws over the
            // top of the image.
            Text(
                name,
                Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.surfaceDim
                            .copy(
                                alpha = 0.5f
                            )
                    )
                    .padding(8.dp)
            )

            // Declared last, so it draws on top of the image and the name strip in the
            // bottom-right corner.
            IconButton(
                onClick = onDelete,
                modifier = Modifier.align(Alignment.BottomEnd)
            ) {
                Icon(
                    Icons.Default.Delete,
                    null
                )
            }
        }
    } else {

        // The placeholder is a 200dp square, smaller than the 350dp card, with the 64dp image icon
        // centred in it and no name.
        Box(
            modifier = Modifier.size(200.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = null,
                modifier = Modifier.size(64.dp)
            )
        }
    }
}
