/*
 * Builds a per-pixel edge-strength map from an image and searches it for a strong edge point near
 * a given position. The companion's from reads every ARGB pixel row by row. For each interior
 * pixel it stores, as one byte, the larger of the horizontal and vertical colour differences
 * between opposite neighbours; border pixels stay zero. nearestEdge then scans a clamped window
 * around an origin and returns the best-scoring pixel. checkCancelled runs between rows so callers
 * can abort a long build.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.geometry.Offset
import java.awt.image.BufferedImage
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

class ImageEdgeMap private constructor(
    val width: Int,
    val height: Int,
    private val strengths: ByteArray,
) {
    fun nearestEdge(
        origin: Offset,
        radius: Float,
        minimumStrength: Int = DEFAULT_MINIMUM_STRENGTH,
    ): EdgeSnap? {
        // An interior pixel exists only when both sides are at least 3, and a non-positive radius
        // finds nothing.
        if (radius <= 0f || width < 3 || height < 3) return null

        // Capping the radius at 96 bounds the scanned window however large the caller's radius is.
        val safeRadius = radius.coerceAtMost(MAX_SEARCH_RADIUS)
        val radiusSquared = safeRadius * safeRadius
        // Clamping to 1..size-2 visits only interior pixels, whose strengths were computed. It
        // also keeps indexes in range when the origin lies off the image; the circle test then
        // rejects points that are too far away.
        val minX = floor(origin.x - safeRadius).toInt().coerceIn(1, width - 2)
        val maxX = ceil(origin.x + safeRadius).toInt().coerceIn(1, width - 2)
        val minY = floor(origin.y - safeRadius).toInt().coerceIn(1, height - 2)
        val maxY = ceil(origin.y + safeRadius).toInt().coerceIn(1, height - 2)

        var bestSnap: EdgeSnap? = null
        var bestScore = Float.NEGATIVE_INFINITY
        for (y in minY..maxY) {
            for (x in minX..maxX) {
                val dx = x - origin.x
                val dy = y - origin.y
                val distanceSquared = dx * dx + dy * dy
                if (distanceSquared > radiusSquared) continue

                val strength = strengthAt(x, y)
                if (strength < minimumStrength) continue

                // Stronger edges win, but points farther from the origin are penalised.
                val distancePenalty = sqrt(distanceSquared) / safeRadius * DISTANCE_PENALTY
                // Example with radius 48: strength 100 at distance 24 scores 100 - 24/48*72 = 64,
                // so strength 70 at the origin (score 70) wins.
                val score = strength - distancePenalty
                // Strict comparison means ties keep the first pixel found, scanning by row then
                // column.
                if (score > bestScore) {
                    bestScore = score
                    bestSnap = EdgeSnap(point = Offset(x.toFloat(), y.toFloat()), strength = strength)
                }
            }
        }
        return bestSnap
    }

    /**
     * The index is row-major, and masking with 0xff undoes the signed byte conversion so the
     * result is 0..255.
     */
    private fun strengthAt(x: Int, y: Int): Int = strengths[y * width + x].toInt() and 0xff

    companion object {
        private const val DEFAULT_MINIMUM_STRENGTH: Int = 32

        private const val MAX_SEARCH_RADIUS: Float = 96f
        private const val DISTANCE_PENALTY: Float = 72f

        fun from(
            image: BufferedImage,
            checkCancelled: () -> Unit = {},
        ): ImageEdgeMap {
            val width = image.width
            val height = image.height
            checkCancelled()
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                checkCancelled()
                // Each call copies one row into pixels at offset y*width, using a scan size of
                // width.
                image.getRGB(0, y, width, 1, pixels, y * width, width)
            }

            val strengths = ByteArray(width * height)
            for (y in 1 until height - 1) {
                checkCancelled()
                val rowOffset = y * width
                for (x in 1 until width - 1) {
                    val horizontal = colorDifference(
                        first = pixels[rowOffset + x - 1],
                        second = pixels[rowOffset + x + 1],
                    )
                    val vertical = colorDifference(
                        first = pixels[rowOffset - width + x],
                        second = pixels[rowOffset + width + x],
                    )
                    // The difference is at most 255, so it fits a byte; values of 128 and above
                    // are stored as negative bytes.
                    strengths[rowOffset + x] = maxOf(horizontal, vertical).toByte()
                }
            }

            return ImageEdgeMap(width = width, height = height, strengths = strengths)
        }

        private fun colorDifference(first: Int, second: Int): Int {
            // Colour channels are premultiplied by alpha, so fully transparent pixels compare
            // equal whatever their hidden colour; an alpha difference still counts on its own.
            val firstAlpha = first ushr 24 and 0xff
            val secondAlpha = second ushr 24 and 0xff
            val alpha = channelDifference(firstAlpha, secondAlpha)
            val red = channelDifference(
                premultipliedChannel(first ushr 16, firstAlpha),
                premultipliedChannel(second ushr 16, secondAlpha),
            )
            val green = channelDifference(
                premultipliedChannel(first ushr 8, firstAlpha),
                premultipliedChannel(second ushr 8, secondAlpha),
            )
            val blue = channelDifference(
                premultipliedChannel(first, firstAlpha),
                premultipliedChannel(second, secondAlpha),
            )
            return maxOf(alpha, red, green, blue)
        }

        /**
         * Example: channel 200 at alpha 128 gives 200*128/255 = 100 after integer division.
         */
        private fun premultipliedChannel(color: Int, alpha: Int): Int = (color and 0xff) * alpha / 255

        private fun channelDifference(first: Int, second: Int): Int = abs((first and 0xff) - (second and 0xff))
    }
}
