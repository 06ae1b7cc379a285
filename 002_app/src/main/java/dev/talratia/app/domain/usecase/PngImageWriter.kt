/*
 * Writes a PNG whose pHYs chunk records a resolution derived from a scale factor. It edits the
 * writer's default native metadata tree, replacing any pHYs node there, and falls back to a plain
 * ImageIO.write without that chunk when no PNG writer is registered.
 */
package dev.talratia.app.domain.usecase

import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode

import kotlin.math.roundToInt

object PngImageWriter {
    fun write(image: BufferedImage, file: File, factor: Float) {
        val writer = ImageIO.getImageWritersByFormatName("png").asSequence().firstOrNull()
        if (writer == null) {
            ImageIO.write(image, "png", file)
            return
        }

        try {
            ImageIO.createImageOutputStream(file).use { imageOutput ->
                writer.output = imageOutput

                val writeParam = writer.defaultWriteParam
                val typeSpecifier = ImageTypeSpecifier.createFromRenderedImage(image)
                val metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam)

                val nativeFormat = "javax_imageio_png_1.0"
                // Resolution is factor times 160 dpi, converted to pixels per meter: factor 2
                // gives 320 dpi, and 320 / 0.0254 rounds to 12598; factors below 0.01 count as
                // 0.01.
                val dpi = factor.coerceAtLeast(0.01f) * 160f
                val pixelsPerMeter = (dpi / 0.0254f).roundToInt()

                val root = metadata.getAsTree(nativeFormat) as IIOMetadataNode
                val physNode = IIOMetadataNode("pHYs").apply {
                    setAttribute("pixelsPerUnitXAxis", pixelsPerMeter.toString())
                    setAttribute("pixelsPerUnitYAxis", pixelsPerMeter.toString())
                    setAttribute("unitSpecifier", "meter")
                }

                removeExistingPhysNode(root)
                root.appendChild(physNode)
                metadata.setFromTree(nativeFormat, root)

                writer.write(null, IIOImage(image, null, metadata), writeParam)
            }
        } finally {
            writer.dispose()
        }
    }

    private fun removeExistingPhysNode(root: IIOMetadataNode) {
        val nodes = root.getElementsByTagName("pHYs")
        // Removing from the last index down keeps the remaining indices valid even if the list
        // shrinks as nodes are detached.
        for (i in nodes.length - 1 downTo 0) {
            val node = nodes.item(i)
            node.parentNode?.removeChild(node)
        }
    }
}
