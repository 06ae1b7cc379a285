/*
 * Builds a per-pixel edge-strength grid once from a BufferedImage, then searches a circular window
 * around a pointer position for the best nearby edge. from stores, for each interior pixel, the
 * larger of its horizontal and vertical neighbour colour differences as an unsigned byte.
 * nearestEdge reads those bytes through strengthAt and trades strength against distance. Border
 * pixels stay at zero and are never searched.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.geometry.Offset

import java.awt.image.BufferedImage

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Precomputed edge strengths for interactive snapping without scanning every pixel during a drag.
 */
internal class ImageEdgeMap private constructor(
    val width: Int,
    val height: Int,
    private val strengths: ByteArray,
) {
    fun nearestEdge(
        offset: Offset,
        radius: Float,
        minimumStrength: Int = DEFAULT_MINIMUM_STRENGTH,
    ): EdgeSnap? {
        // At least a 3x3 image is needed so that one interior pixel exists for the clamped window
        // below.
        if (radius <= 0f || width < 3 || height < 3) {
            return null
        }
        val safeRadius = radius.coerceAtMost(MAX_SEARCH_RADIUS)
        val radiusSquared = safeRadius * safeRadius
        // The window is clamped to 1..width-2 (and 1..height-2 for y), the only pixels from fills
        // with strengths.
        val minX = floor(offset.x - safeRadius).toInt().coerceIn(1, width - 2)
        val maxX = ceil(offset.x + safeRadius).toInt().coerceIn(1, width - 2)
        val minY = floor(offset.y - safeRadius).toInt().coerceIn(1, height - 2)
        val maxY = ceil(offset.y + safeRadius).toInt().coerceIn(1, height - 2)

        var bestSnap: EdgeSnap? = null
        var bestScore = Float.NEGATIVE_INFINITY
        for (y in minY..maxY) {
            for (x in minX..maxX) {
                val dx = x - offset.x
                val dy = y - offset.y
                val distanceSquared = dx * dx + dy * dy
                if (distanceSquared > radiusSquared) {
                    continue
                }
                val strength = strengthAt(x, y)
                if (strength < minimumStrength) {
                    continue
                }
                // The penalty grows linearly to 72 at the search radius. With radius 96, strength
                // 100 at distance 48 scores 64 and loses to strength 80 at distance 0, which
                // scores 80. Because the comparison is strict, ties keep the first pixel scanned,
                // top row first.
                val distancePenalty = sqrt(distanceSquared) / safeRadius * DISTANCE_PENALTY
                val score = strength - distancePenalty
                if (score > bestScore) {
                    bestScore = score
                    bestSnap = EdgeSnap(Offset(x.toFloat(), y.toFloat()), strength)
                }
            }
        }
        return bestSnap
    }

    /**
     * Masking with 0xFF turns the signed stored byte back into 0..255.
     */
    private fun strengthAt(x: Int, y: Int): Int =
        strengths[y * width + x].toInt() and 0xFF

    companion object {
        private const val DEFAULT_MINIMUM_STRENGTH = 32
        private const val MAX_SEARCH_RADIUS = 96f
        private const val DISTANCE_PENALTY = 72f

        fun from(image: BufferedImage): ImageEdgeMap {
            val width = image.width
            val height = image.height
            // Pixels come back as ARGB ints in row-major order, because the scan size equals
            // width.
            val pixels = image.getRGB(0, 0, width, height, null, 0, width)
            val strengths = ByteArray(width * height)

            for (y in 1 until height - 1) {
                val rowOffset = y * width
                for (x in 1 until width - 1) {
                    val horizontal = colorDifference(pixels[rowOffset + x - 1], pixels[rowOffset + x + 1])
                    val vertical = colorDifference(pixels[rowOffset - width + x], pixels[rowOffset + width + x])
                    // Every channel difference is in 0..255, so toByte keeps the value recoverable
                    // by strengthAt.
                    strengths[rowOffset + x] = max(horizontal, vertical).toByte()
                }
            }
            return ImageEdgeMap(width, height, strengths)
        }

        private fun colorDifference(first: Int, second: Int): Int {
            val firstAlpha = first ushr 24 and 0xFF
            val secondAlpha = second ushr 24 and 0xFF
            val alpha = channelDifference(firstAlpha, secondAlpha)
            // Premultiplying by alpha makes two fully transparent pixels compare equal whatever
            // their RGB.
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
         * For example, red 200 at alpha 128 gives 200*128/255 = 100 after integer division.
         */
        private fun premultipliedChannel(color: Int, alpha: Int): Int =
            (color and 0xFF) * alpha / 255

        private fun channelDifference(first: Int, second: Int): Int =
            abs((first and 0xFF) - (second and 0xFF))
    }
}
