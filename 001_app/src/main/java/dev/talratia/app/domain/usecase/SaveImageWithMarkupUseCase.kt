/*
 * Renders markup onto a snapshot and hands the image to the workspace repository's export save.
 * The repository supplies the target file that PngImageWriter writes, and the saved file is
 * returned.
 */
package dev.talratia.app.domain.usecase

import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.ui.main.MarkupElement
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File

class SaveImageWithMarkupUseCase(
    private val repository: WorkspaceRepository,
) {
    suspend operator fun invoke(
        snapshot: BufferedImage,
        elements: List<MarkupElement>,
        factor: Float,
        color: Color,
        physicalDensityKnown: Boolean = true,
    ): File {
        // A render failure is rethrown here, before any export file is requested from the
        // repository.
        val img = MarkupRenderer.render(
            factor = factor,
            snapshot = snapshot,
            elements = elements,
            color = color,
        ).getOrThrow()
        return repository.saveExportImage {
            PngImageWriter.write(img, it, factor, physicalDensityKnown)
        }
    }
}
