/*
 * Passes the scale factor, snapshot, markup elements and color to MarkupRenderer and returns its
 * result; the color defaults to red.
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
    ): Result<BufferedImage> {
        return MarkupRenderer.render(factor, snapshot, currentLines, color)
    }
}
