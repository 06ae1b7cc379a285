/*
 * Moves images and text between the app and the system clipboard. readImage takes an image off the
 * clipboard and redraws it into an ARGB BufferedImage. One copy overload renders markup onto a
 * snapshot through RenderImageUseCase and publishes the result as an image; the others publish
 * plain text. Every operation goes through the clipboard property, so the clipboard is fetched
 * from the provider anew on each call.
 */
package dev.talratia.app.domain.usecase

import dev.talratia.app.ui.main.MarkupElement
import dev.talratia.uikit.LabeledValue

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage

import javax.swing.ImageIcon

class ClipboardUseCase(
    val useCase: RenderImageUseCase,
    private val clipboardProvider: () -> Clipboard = {
        Toolkit.getDefaultToolkit().systemClipboard
    }
) {
    // Not cached: each access calls clipboardProvider, so a replacement provider is consulted
    // every time.
    private val clipboard: Clipboard
        get() = clipboardProvider()

    // Returns null when the clipboard is empty, offers no image flavor or yields something other
    // than an Image; throws IllegalArgumentException when the image has no positive width and
    // height.
    fun readImage(): BufferedImage? {
        val contents = clipboard.getContents(null) ?: return null
        if (!contents.isDataFlavorSupported(DataFlavor.imageFlavor)) return null

        val image = contents.getTransferData(DataFlavor.imageFlavor) as? Image ?: return null
        val loaded = ImageIcon(image)
        require(loaded.iconWidth > 0 && loaded.iconHeight > 0) {
            "Не удалось прочитать изображение из буфера."
        }
        val argb = BufferedImage(loaded.iconWidth, loaded.iconHeight, BufferedImage.TYPE_INT_ARGB)
        val graphics = argb.createGraphics()
        try {
            // Preserve source alpha exactly.
            graphics.composite = AlphaComposite.Src
            graphics.drawImage(loaded.image, 0, 0, null)
        } finally {
            graphics.dispose()
        }
        return argb
    }

    fun copy(
        factor: Float,
        snapshot: BufferedImage,
        currentLines: List<MarkupElement>,
        color: Color = Color.RED
    ) {
        // If render fails, onSuccess skips the block and the clipboard keeps its previous
        // contents.
        useCase.render(factor, snapshot, currentLines, color).onSuccess { outputImage ->
            val transferable = object : Transferable {
                override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)

                override fun isDataFlavorSupported(flavor: DataFlavor?): Boolean =
                    flavor == DataFlavor.imageFlavor

                override fun getTransferData(flavor: DataFlavor?): Any {
                    if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
                    return outputImage
                }
            }
            clipboard.setContents(transferable, null)
        }
    }

    // Each entry becomes label, space, value and newline, so label W with value 10 gives W 10
    // followed by a line break; an empty list puts an empty string on the clipboard.
    fun copy(list: List<LabeledValue>) {
        val text = buildString {
            list.forEach { value ->
                append(value.label)
                append(" ")
                append(value.value)
                append("\n")
            }
        }
        clipboard.setContents(StringSelection(text), null)
    }

    fun copy(text: String) {
        clipboard.setContents(StringSelection(text), null)
    }
}
