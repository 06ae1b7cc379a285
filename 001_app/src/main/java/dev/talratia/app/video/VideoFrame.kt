/*
 * Pairs a decoded frame image with its presentation time in microseconds.
 */
package dev.talratia.app.video

import java.awt.image.BufferedImage

data class VideoFrame(
    val image: BufferedImage,
    val presentationTimeUs: Long
)
