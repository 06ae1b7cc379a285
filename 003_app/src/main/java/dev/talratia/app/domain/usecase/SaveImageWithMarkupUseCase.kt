/*
 * Renders markup elements onto a snapshot and saves the result as a timestamped PNG in the
 * workspace directory that the repository reports. The scale factor sets the pixel density written
 * into the PNG pHYs chunk. Writing goes through an ImageIO PNG writer with edited native metadata.
 * If no writer exists, or the write throws, the image is written plainly instead; if the metadata
 * edit throws, the image is written without the density. Failures in rendering or in finding the
 * directory reach the outer catch, which prints and rethrows them.
 */
package dev.talratia.app.domain.usecase

import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.ui.main.MarkupElement
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode
import javax.imageio.stream.ImageOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlin.math.roundToInt

class SaveImageWithMarkupUseCase(
    private val repository: WorkspaceRepository
) {
    private fun getWorkDir(): Flow<File> = repository.dir

    suspend operator fun invoke(
        snapshot: BufferedImage,
        elements: List<MarkupElement>,
        factor: Float,
        color: Color
    ) {
        try {
            val outputImage = MarkupRenderer.render(factor, snapshot, elements, color).getOrThrow()

            val timestamp = System.currentTimeMillis()
            // first() suspends until the directory flow emits and uses only that first value; the
            // file name carries the current epoch milliseconds.
            val file = File(getWorkDir().first(), "screenshot_$timestamp.png")

            // 160 dpi is the base density; the PNG pHYs chunk stores pixels per meter
            val dpi = factor * 160f
            // For example, factor 1.5 gives 240 dpi, and 240 / 0.0254 ≈ 9448.8 rounds to 9449
            // pixels per metre.
            val ppm = (dpi / 0.0254).roundToInt()

            val writers = ImageIO.getImageWritersByFormatName("png")
            // With no PNG writer available, the image is written plainly and carries no density
            // metadata.
            if (!writers.hasNext()) {
                ImageIO.write(outputImage, "png", file)
                println("Screenshot with lines saved to ${file.absolutePath} (simple write)")
                return
            }
            val writer = writers.next()
            var ios: ImageOutputStream? = null
            try {
                ios = ImageIO.createImageOutputStream(file)
                writer.output = ios

                val writeParam = writer.defaultWriteParam
                val typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(outputImage.type)
                val metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam)

                try {
                    val nativeFormat = "javax_imageio_png_1.0"
                    // The metadata is edited in the PNG native tree format and then set back; a
                    // failure here is only printed, so the image is still written, without pHYs.
                    val root = metadata.getAsTree(nativeFormat) as IIOMetadataNode

                    val phys = IIOMetadataNode("pHYs")
                    phys.setAttribute("pixelsPerUnitXAxis", ppm.toString())
                    phys.setAttribute("pixelsPerUnitYAxis", ppm.toString())
                    phys.setAttribute("unitSpecifier", "meter")
                    root.appendChild(phys)

                    metadata.setFromTree(nativeFormat, root)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                writer.write(null, IIOImage(outputImage, null, metadata), writeParam)
                println("Screenshot with lines saved to ${file.absolutePath} (dpi=$dpi)")
            } catch (e: Exception) {
                e.printStackTrace()
                ImageIO.write(outputImage, "png", file)
                println("Screenshot with lines saved to ${file.absolutePath} (fallback write)")
            } finally {
                try {
                    ios?.close()
                } catch (_: Exception) {
                }
                try {
                    writer.dispose()
                } catch (_: Exception) {
                }
            }
        } catch (e: Exception) {
            // All errors end here, are printed and rethrown, so callers learn that nothing was
            // saved.
            e.printStackTrace()
            throw e
        }
    }
}
