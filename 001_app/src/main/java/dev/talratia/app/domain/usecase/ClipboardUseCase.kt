/*
 * Reads images from a clipboard and writes images or text to it; the clipboard is fetched from the
 * provider on every access. A pasted image is copied into a fresh ARGB buffer. A markup image is
 * rendered through RenderImageUseCase before it is copied, and labeled values become one text line
 * each.
 */
package dev.talratia.app.domain.usecase

import dev.talratia.app.data.repository.ImageClipboardTransferable
import dev.talratia.app.ui.main.MarkupElement
import dev.talratia.uikit.LabeledValue
import dev.talratia.uikit.label
import dev.talratia.uikit.value
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import javax.swing.ImageIcon

class ClipboardUseCase(
    val useCase: RenderImageUseCase,
    private val clipboardProvider: () -> Clipboard = { Toolkit.getDefaultToolkit().systemClipboard },
) {
    // Read through the provider each time, so a replaced or test clipboard takes effect without
    // rebuilding this object.
    private val clipboard: Clipboard
        get() = clipboardProvider()

    fun readImage(): BufferedImage? {
        val contents = clipboard.getContents(null) ?: return null
        if (!contents.isDataFlavorSupported(DataFlavor.imageFlavor)) return null
        // Returns null for empty clipboard contents, for non-image content, or when the transfer
        // value is not an Image; the icon wrapper gives the image's loaded size.
        val image = contents.getTransferData(DataFlavor.imageFlavor) as? Image ?: return null
        val icon = ImageIcon(image)
        // A zero or negative size means the image could not be read, which throws
        // IllegalArgumentException instead of returning null.
        require(icon.iconWidth > 0 && icon.iconHeight > 0) {
            "Не удалось прочитать изображение из буфера."
        }
        return BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB).also { cleanImage ->
            val graphics = cleanImage.createGraphics()
            try {
                // Src copies source pixels, alpha included, unchanged instead of blending them
                // onto the blank buffer.
                graphics.composite = AlphaComposite.Src
                graphics.drawImage(icon.image, 0, 0, null)
            } finally {
                graphics.dispose()
            }
        }
    }

    fun copy(
        factor: Float,
        snapshot: BufferedImage,
        currentLines: List<MarkupElement>,
        color: Color = Color.RED,
    ) {
        val result = useCase.render(factor, snapshot, currentLines, color)
        // A failed render is thrown to the caller, and the clipboard keeps its previous contents.
        clipboard.setContents(ImageClipboardTransferable(result.getOrThrow()), null)
    }

    fun copy(list: List<LabeledValue>) {
        val text = buildString {
            // Each entry becomes "label value" plus a line break, so two entries give two lines
            // and an empty list gives empty text.
            list.forEach { appendLine("${it.label} ${it.value}") }
        }
        clipboard.setContents(StringSelection(text), null)
    }

    fun copy(text: String) {
        clipboard.setContents(StringSelection(text), null)
    }
}
