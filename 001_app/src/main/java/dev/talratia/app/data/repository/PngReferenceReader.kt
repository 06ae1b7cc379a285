/*
 * Checks a chosen PNG reference file and returns its raw bytes, throwing IOException with a
 * user-facing message on any rejection. The checks run from cheapest to most expensive: size on
 * disk, bytes actually read, decoder format, header dimensions, and finally a full decode.
 */
package dev.talratia.app.data.repository

import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

object PngReferenceReader {
    private const val MAX_BYTES = 64 * 1024 * 1024
    private const val MAX_PIXELS = 16_000_000L

    fun read(file: File): ByteArray {
        if (!(file.isFile && file.length() <= MAX_BYTES)) throw IOException("Выберите PNG до 64 MiB")
        // Reading at most one byte past the limit catches a file that grew after the length check,
        // without buffering more than that.
        val bytes = file.inputStream().use { input -> input.readNBytes(MAX_BYTES + 1) }
        if (bytes.size > MAX_BYTES) throw IOException("PNG превышает 64 MiB")
        ImageIO.createImageInputStream(bytes.inputStream()).use { input ->
            val readers = ImageIO.getImageReaders(input)
            if (!readers.hasNext()) throw IOException("Файл не является читаемым PNG")
            val reader = readers.next()
            try {
                if (!reader.formatName.equals("png", ignoreCase = true)) {
                    throw IOException("Выберите файл PNG")
                }
                reader.setInput(input)
                val width = reader.getWidth(0)
                val height = reader.getHeight(0)
                // Multiplying as Long means that, for example, 50000 x 50000 = 2.5 billion is
                // rejected correctly instead of overflowing Int.
                if (width <= 0 || height <= 0 || width.toLong() * height > MAX_PIXELS) {
                    throw IOException("PNG должен содержать не более 16 миллионов пикселей")
                }
                if (reader.read(0) == null) throw IOException("PNG повреждён")
            } finally {
                reader.dispose()
            }
        }
        return bytes
    }
}
