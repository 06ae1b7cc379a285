/*
 * Renders one workspace list row by index: it takes the entry, loads its thumbnail off the main
 * thread, and passes the result to WorkItem along with open, delete and reference-toggle
 * callbacks. The thumbnail load and its error text are both keyed on the entry, so a different
 * entry restarts both. The reference and active flags are read from the two State holders on each
 * recomposition.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

private class WorkspaceItemContent(
    private val items: List<WorkspaceFileEntry>,
    private val vm: WorkspaceViewModel,
    private val main: MainViewModel,
    private val referenceImagePath: State<String?>,
    private val currentImagePath: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val path = entry.path
        // Keyed on the entry, so any entry not equal to the previous one, even with the same path,
        // gets a fresh error slot.
        val thumbnailError = remember(entry) { mutableStateOf<String?>(null) }
        val bitmap by produceState<ImageBitmap?>(
            initialValue = null,
            key1 = entry,
        ) {
            // Resets the bitmap and error before loading, so a restarted load never shows the
            // previous entry's image or message.
            value = null
            thumbnailError.value = null
            value = try {
                withContext(Dispatchers.IO) { vm.thumbnail(path) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Any other failure leaves the bitmap null and stores a message; a null exception
                // message becomes empty text.
                thumbnailError.value = "Не удалось загрузить превью: ${cause.message.orEmpty()}"
                null
            }
        }
        val image = WorkspaceImage(path = path, bitmap = bitmap)
        WorkItem(
            image = image,
            onClick = { main.openFile(File(image.path)) },
            onDelete = { vm.onDelete(image.path) },
            // Selecting the current reference again clears it.
            onToggleReference = {
                vm.setReferenceImage(if (referenceImagePath.value == image.path) null else image.path)
            },
            isReference = referenceImagePath.value == image.path,
            isActive = currentImagePath.value == image.path,
            thumbnailError = thumbnailError.value,
        )
    }
}
