/*
 * Groups a frame file with its BufferedImage and VideoFrameOrigin as one data class value.
 */
package dev.talratia.app.ui.main

import dev.talratia.app.video.VideoFrameOrigin
import java.awt.image.BufferedImage
import java.io.File

data class PreparedVideoFrame(
    val file: File,
    val image: BufferedImage,
    val origin: VideoFrameOrigin,
)
