/*
 * Offers a BufferedImage to the clipboard both as PNG bytes in an InputStream and as the plain AWT
 * image. The PNG is encoded once, in the constructor, so a failed encode throws before the
 * transferable exists. Each PNG request gets a fresh stream over the same bytes.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.domain.model.DesktopOperatingSystem
import dev.talratia.app.domain.model.detectDesktopOperatingSystem
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.SystemFlavorMap
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class ImageClipboardTransferable(private val image: BufferedImage) : Transferable {
    private val png: ByteArray = ByteArrayOutputStream().use { output ->
        check(ImageIO.write(image, "png", output)) { "Не удалось скопировать изображение как PNG." }
        output.toByteArray()
    }

    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(pngFlavor, DataFlavor.imageFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean =
        flavor == pngFlavor || flavor == DataFlavor.imageFlavor

    override fun getTransferData(flavor: DataFlavor): Any = when {
        flavor == pngFlavor -> ByteArrayInputStream(png)
        flavor == DataFlavor.imageFlavor -> image
        else -> throw UnsupportedFlavorException(flavor)
    }

    companion object {
        val pngFlavor: DataFlavor = DataFlavor("image/png;class=java.io.InputStream", "PNG image").also {
            // On macOS, the default flavor map is changed so that the PNG flavor maps to the
            // native PNG type and the image flavor is offered as TIFF. This runs once, when the
            // class is initialized.
            if (detectDesktopOperatingSystem() == DesktopOperatingSystem.MACOS) {
                (SystemFlavorMap.getDefaultFlavorMap() as SystemFlavorMap).apply {
                    setNativesForFlavor(it, arrayOf("PNG"))
                    setNativesForFlavor(DataFlavor.imageFlavor, arrayOf("TIFF"))
                }
            }
        }
    }
}
