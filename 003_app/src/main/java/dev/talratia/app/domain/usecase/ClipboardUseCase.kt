/*
 * Copies content to the system clipboard in two forms. One is an image that RenderImageUseCase
 * renders from a snapshot and markup elements at a scale factor. The other is plain text built
 * from labeled values. For the image, the render result is wrapped in a Transferable that offers
 * only the image flavor.
 */
package dev.talratia.app.domain.usecase

import dev.talratia.app.ui.main.MarkupElement
import dev.talratia.uikit.LabeledValue

import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage

internal class ClipboardUseCase(val useCase: RenderImageUseCase) {

    private val clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard

    fun copy(factor: Float, snapshot: BufferedImage, currentLines: List<MarkupElement>) {
        // A failed render leaves the clipboard untouched
        useCase.render(factor, snapshot, currentLines).onSuccess { outputImage ->
            val transferable = object : Transferable {
                private val flavor: DataFlavor = DataFlavor.imageFlavor

                // Ignores the requested flavor, since the two methods below advertise only the
                // image flavor.
                override fun getTransferData(fl: DataFlavor): Any = outputImage
                override fun isDataFlavorSupported(fl: DataFlavor): Boolean = fl == flavor
                override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(flavor)
            }

            clipboard.setContents(transferable, null)
        }
    }

    fun copy(list: List<LabeledValue>) {
        // Each item becomes one line of label, space and value, so items (a, 1) and (b, 2) give "a
        // 1\nb 2\n" with a trailing newline.
        val string = buildString {
            list.forEach {
                append(it.label)
                append(" ")
                append(it.value)
                append("\n")
            }
        }
        clipboard.setContents(StringSelection(string), null)
    }
}
