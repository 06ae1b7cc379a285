/*
 * Forwards markup elements, a snapshot and a scale factor to MarkupRenderer and returns its Result
 * unchanged; the color defaults to red.
 */
package dev.talratia.app.domain.usecase

import dev.talratia.app.ui.main.MarkupElement
import java.awt.Color
import java.awt.image.BufferedImage

class RenderImageUseCase {
    fun render(
        factor: Float,
        snapshot: BufferedImage,
        currentLines: List<MarkupElement>,
        color: Color = Color.RED
    ): Result<BufferedImage> = MarkupRenderer.render(factor,snapshot,currentLines,color)

}
