package dev.talratia.app.data.repository

import dev.talratia.app.domain.repository.ImageFileDecoder
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node

class ImageIoFileDecoder : ImageFileDecoder {

    /**
     * ImageIO.read returns null when no installed reader accepts the file, so that case becomes an
     * exception rather than a null image.
     */
    override fun decode(file: File): BufferedImage =
        ImageIO.read(file) ?: throw IllegalArgumentException("Unsupported or unreadable image: ${file.name}")

    /**
     * Returns a density scale relative to a 160-DPI baseline for density-aware formats —
     * PNG (`pHYs` chunk) and JPEG (`JFIF` APP0 segment) — or null when there's no
     * recognizable density metadata or the file can't be read.
     */
    override fun readDensityFactor(file: File): Float? = runCatching {
        // The whole body is inside runCatching, so a null stream, an I/O error or a parse failure
        // all give null instead of throwing.
        ImageIO.createImageInputStream(file)?.use { input ->
            val readers = ImageIO.getImageReaders(input)
            if (!readers.hasNext()) return@use null
            // Only the first reader found for the stream is consulted.
            val reader = readers.next()
            reader.setInput(input)
            try {
                val metadata = reader.getImageMetadata(0)
                // getAsTree throws for a format the reader doesn't support, so non-PNG files end
                // up here with a null pngDpi.
                val pngDpi = runCatching {
                    parsePngDpi(metadata.getAsTree(PNG_METADATA_FORMAT))
                }.getOrNull()
                // For example, 11811 px/m is about 300 dpi, giving a factor of about 1.875. A 72
                // dpi JPEG gives 0.45.
                if (pngDpi != null) return@use pngDpi / BASE_DPI

                if (metadata.nativeMetadataFormatName == JPEG_METADATA_FORMAT) {
                    runCatching { parseJpegDpi(metadata.getAsTree(JPEG_METADATA_FORMAT)) }
                        .getOrNull()?.let { return@use it / BASE_DPI }
                }
                null
            } finally {
                // This runs on every return@use path. The stream itself is closed by use.
                reader.dispose()
            }
        }
    }.getOrNull()

    /** e.g. `pHYs pixelsPerUnitXAxis="11811" pixelsPerUnitYAxis="11811" unitSpecifier="meter"` */
    private fun parsePngDpi(node: Node?): Float? = findNodeValue(node, "pHYs") { attrs ->
        val pixelsPerUnit = attrs.getNamedItem("pixelsPerUnitXAxis")?.nodeValue?.toIntOrNull()
        val unit = attrs.getNamedItem("unitSpecifier")?.nodeValue
        // Only the X axis is read. A missing or non-metre unit gives null, so the file reports no
        // density.
        if (pixelsPerUnit != null && unit.equals("meter", ignoreCase = true)) {
            pixelsPerUnit * METERS_PER_INCH // convert pixels-per-meter to pixels-per-inch
        } else {
            null
        }
    }

    /** e.g. `app0JFIF JFIFMajorVersion="1" resUnits="1" Xdensity="72" Ydensity="72" ...` */
    private fun parseJpegDpi(node: Node?): Float? = findNodeValue(node, "app0JFIF") { attrs ->
        val density = attrs.getNamedItem("Xdensity")?.nodeValue?.toIntOrNull() ?: return@findNodeValue null
        val units = attrs.getNamedItem("resUnits")?.nodeValue?.toIntOrNull()
        when (units) {
            1 -> density.toFloat() // dots per inch already
            // For example, 118 dots/cm * 2.54 ≈ 299.7 dpi.
            2 -> density * CENTIMETERS_PER_INCH // dots per centimeter -> per inch
            // 0 means the densities give only the aspect ratio, so the file has no density.
            else -> null
        }
    }

    private fun findNodeValue(node: Node?, expectedName: String, value: (attributes: NamedNodeMap) -> Float?): Float? {
        if (node == null) return null
        // The search is depth-first. A matching node whose attributes give null doesn't end it,
        // and the first non-null value wins.
        if (node.nodeName == expectedName) {
            node.attributes?.let(value)?.let { return it }
        }
        var child = node.firstChild
        while (child != null) {
            val result = findNodeValue(child, expectedName, value)
            if (result != null) return result
            child = child.nextSibling
        }
        return null
    }

    private companion object {
        const val PNG_METADATA_FORMAT = "javax_imageio_png_1.0"
        const val JPEG_METADATA_FORMAT = "javax_imageio_jpeg_image_1.0"
        const val BASE_DPI = 160f
        const val METERS_PER_INCH = 0.0254f
        const val CENTIMETERS_PER_INCH = 2.54f
    }
}
