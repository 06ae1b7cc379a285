/*
 * Draws the markup elements onto the snapshot, then writes the result as a PNG into the
 * repository's export directory and records it as a recent image. Rendering runs first, so a
 * render failure throws before any directory or file is touched.
 */
package dev.talratia.app.domain.usecase

import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.ui.main.MarkupElement

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.first

class SaveImageWithMarkupUseCase(
    private val repository: WorkspaceRepository
) {
    /**
     * The millisecond field gives different names to saves made within the same second.
     */
    private val fileNameFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")

    suspend operator fun invoke(
        snapshot: BufferedImage,
        elements: List<MarkupElement>,
        factor: Float,
        color: Color
    ): File {
        val outputImage = MarkupRenderer.render(factor, snapshot, elements, color).getOrThrow()
        val project = repository.currentProjectSnapshot()
        // Uses only the first value the export directory flow emits.
        val exportDir = repository.exportDir.first()
        if (!exportDir.exists()) {
            exportDir.mkdirs()
        }
        val file = File(exportDir, defaultExportFileName(project.exportDefaults.fileNamePrefix))
        PngImageWriter.write(outputImage, file, factor)
        repository.registerRecentImage(file)
        return file
    }

    private fun defaultExportFileName(prefix: String): String {
        // A blank or whitespace-only prefix falls back to "snapper", giving names like
        // snapper_<timestamp>.png.
        val safePrefix = prefix.trim().ifBlank { "snapper" }
        return "${safePrefix}_${LocalDateTime.now().format(fileNameFormatter)}.png"
    }
}
