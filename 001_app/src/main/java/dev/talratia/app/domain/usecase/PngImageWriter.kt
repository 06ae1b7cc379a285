/*
 * Writes a BufferedImage as PNG and, when physical density is known, embeds a pHYs density chunk
 * derived from the scale factor. If density is unknown or no PNG writer exists, it falls back to a
 * plain ImageIO.write. Otherwise it edits the writer's default metadata tree, writes the image
 * with it, and disposes the writer afterwards.
 */
package dev.talratia.app.domain.usecase

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

object PngImageWriter {
    fun write(
        image: BufferedImage,
        file: File,
        factor: Float,
        physicalDensityKnown: Boolean = true,
    ) {
        if (!physicalDensityKnown) {
            // check throws IllegalStateException when ImageIO reports that no PNG writer handled
            // the image.
            check(ImageIO.write(image, "png", file)) { "PNG encoder unavailable" }
            return
        }
        val writer = ImageIO.getImageWritersByFormatName("png").let {
            if (!it.hasNext()) {
                ImageIO.write(image, "png", file)
                return
            }
            it.next()
        }

        try {
            // The image stream writes over the file in place, so an older, longer file is removed
            // first to leave no stale bytes after the new image.
            file.delete()
            ImageIO.createImageOutputStream(file).use { output ->
                writer.output = output
                val param = writer.defaultWriteParam
                val type = ImageTypeSpecifier.createFromRenderedImage(image)
                val metadata = writer.getDefaultImageMetadata(type, param)
                val format = "javax_imageio_png_1.0"
                // Worked example: factor 1 gives 160 dpi, and 160 / 0.0254 ≈ 6299.2 rounds to 6299
                // pixels per meter. Factors below 0.01 are raised to 0.01, which keeps the density
                // positive.
                val dpi = factor.coerceAtLeast(0.01f) * 160f
                val pixelsPerMeter = (dpi / 0.0254f).roundToInt()
                val tree = metadata.getAsTree(format) as IIOMetadataNode
                val pHYs = IIOMetadataNode("pHYs")
                pHYs.setAttribute("pixelsPerUnitXAxis", pixelsPerMeter.toString())
                pHYs.setAttribute("pixelsPerUnitYAxis", pixelsPerMeter.toString())
                pHYs.setAttribute("unitSpecifier", "meter")
                // Any pHYs already in the default tree is removed first, so the written metadata
                // holds only the new one.
                removeExistingPhysNode(tree)
                tree.appendChild(pHYs)
                metadata.setFromTree(format, tree)
                writer.write(null, IIOImage(image, null, metadata), param)
            }
        } finally {
            // Runs even when writing throws, releasing the writer's resources.
            writer.dispose()
        }
    }

    private fun removeExistingPhysNode(root: IIOMetadataNode) {
        val nodes = root.getElementsByTagName("pHYs")
        // Walks the matches from last to first and detaches each one from its own parent, wherever
        // it sits in the tree.
        for (index in nodes.length - 1 downTo 0) {
            val node = nodes.item(index)
            node.parentNode?.removeChild(node)
        }
    }
}
