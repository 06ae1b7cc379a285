/*
 * Converts the integer arrays from VideoFileReader into a VideoTimeline and ARGB frames, rejecting
 * malformed sizes and frames whose timestamp misses the request.
 */
package dev.talratia.app.video

import dev.talratia.video.VideoFileReader
import java.awt.image.BufferedImage
import java.io.File
import kotlin.math.abs

class AvFoundationVideoBackend : VideoBackend {
    private val reader by lazy { VideoFileReader() }

    override fun inspect(file: File): VideoTimeline {
        val header = reader.inspect(file)
        require(header.size >= 4) { "В видео нет кадров." }
        // Indexes 0–2 become the first three arguments; everything from index 3 on becomes the
        // trailing array.
        return VideoTimeline(header[0], header[1].toInt(), header[2].toInt(), header.copyOfRange(3, header.size))
    }

    override fun extract(file: File, presentationTimeUs: Long): VideoFrame {
        val buffer = reader.frame(file, presentationTimeUs)
        require(buffer.size >= 4)
        val width = buffer[0]
        val height = buffer[1]
        require(width in 1..8192 && height in 1..8192 && width.toLong() * height <= 16_000_000)
        // The buffer holds four header ints, then exactly width*height pixels, e.g. a 2x3 frame
        // needs 10 ints.
        require(buffer.size.toLong() == 4L + width.toLong() * height)
        // The high word is buffer[2] and the low word is buffer[3]; the mask keeps the low half
        // from sign-extending.
        val actual = (buffer[2].toLong() shl 32) or (buffer[3].toLong() and 0xffff_ffffL)
        require(abs(actual - presentationTimeUs) <= 1) { "Декодер вернул другой кадр. Повторите выбор." }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, width, height, buffer, 4, width)
        return VideoFrame(image, actual)
    }
}
