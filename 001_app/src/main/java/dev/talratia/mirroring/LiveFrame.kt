/*
 * Wraps one decoded picture in the shared int layout and converts it when asked: [bgra] gives
 * bytes for drawing, and [save] writes a PNG file. Both read width and height from entries 0 and 1
 * and the pixels from index 4 on.
 */
package dev.talratia.mirroring

import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO

/**
 * One decoded picture of a session. [pixels] is in the decoder's layout: width, height, the time in
 * two words, then one ARGB pixel per entry. [generation] counts the session's starts.
 */
class LiveFrame(
    val sessionId: String,
    val generation: Int,
    val frameId: Long,
    val pts: Long,
    private val pixels: IntArray,
) {
    val width: Int get() = pixels[0]
    val height: Int get() = pixels[1]

    /** The pixels as Skia's BGRA_8888 bytes. */
    fun bgra(): ByteArray {
        val bytes = ByteArray(width * height * 4)
        for (i in 0 until width * height) {
            val argb = pixels[4 + i]
            // Each ARGB int is split low byte first, so blue, green and red land in that order and
            // alpha is forced to 0xFF; e.g. 0x80112233 becomes 33 22 11 FF.
            bytes[i * 4] = argb.toByte()
            bytes[i * 4 + 1] = (argb shr 8).toByte()
            bytes[i * 4 + 2] = (argb shr 16).toByte()
            bytes[i * 4 + 3] = 0xFF.toByte()
        }
        return bytes
    }

    /** Writes the picture as PNG into [dir]; a [stale] frame (the last of a stopped stream) is named so. */
    fun save(dir: Path, stale: Boolean): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // Offset 4 skips the header words, and a scansize of width reads the rows back to back;
        // TYPE_INT_RGB drops the alpha byte.
        image.setRGB(0, 0, width, height, pixels, 4, width)
        val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"))
        val file = dir.resolve("android_live_${time}_$frameId${if (stale) "_last" else ""}.png").toFile()
        check(ImageIO.write(image, "png", file)) { "PNG writer missing" }
        return file
    }
}
