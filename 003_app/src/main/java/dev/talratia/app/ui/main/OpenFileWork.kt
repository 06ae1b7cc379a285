/*
 * Replaces the open image with one decoded from a file. Decoding comes first. Only after it
 * succeeds are the lines, selection and undo history reset. Then the new spec, info list and
 * painter are published, and the toolbar is refreshed last.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.graphics.toPainter
import dev.talratia.uikit.LabeledValue
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

class OpenFileWork(
    private val selectedFile: File,
    private val viewModel: MainViewModel,
) {

    suspend fun run() {
        try {
            // An unreadable file stops here, before the open image's markup is touched.
            val snapshot = ImageIO.read(selectedFile)
                ?: throw IOException("Не удалось прочитать изображение ${selectedFile.name}")
            viewModel.lastSnapshot = snapshot
            viewModel.lines.emit(emptyList())
            viewModel.selectedLineId.emit(null)
            viewModel.markupHistory.clear()
            viewModel.updateHistoryButtons()
            val fileFactor = viewModel.readDensityFromImageFile(selectedFile)
            // The factor falls back from the file's density to the current spec density if
            // positive, then to 1. For example, no density in the file and a current density of 0
            // give 1.
            val factor = fileFactor ?: viewModel.spec.value.density.takeIf { it > 0f } ?: 1f
            viewModel.spec.emit(ImageSpec(snapshot.width, snapshot.height, factor))
            viewModel.info.tryEmit(buildList {
                add(LabeledValue("File:", selectedFile.name))
                add(LabeledValue("Factor:", factor.toString()))
                add(LabeledValue("Width:", snapshot.width.toString()))
                add(LabeledValue("Height:", snapshot.height.toString()))
                // Dp sizes divide pixels by the factor, so 1080 px at a factor of 2.5 gives 432.0.
                add(LabeledValue("WidthDp:", (snapshot.width / factor).toString()))
                add(LabeledValue("HeightDp:", (snapshot.height / factor).toString()))
            })
            viewModel.image.emit(snapshot.toPainter())
            viewModel.updateToolbar()
        } catch (e: Exception) {
            e.printStackTrace()
            // Rethrown so the caller learns that the open failed.
            throw e
        }
    }

}
