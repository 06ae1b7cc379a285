/*
 * An in-memory document: the source image with its density, markup snapshot and optional video
 * frame origin.
 */
package dev.talratia.app.data.document

import dev.talratia.app.ui.main.MarkupSnapshot
import dev.talratia.app.video.VideoFrameOrigin

import java.awt.image.BufferedImage

data class SnapperDocument(
    val image: BufferedImage,
    val density: Float,
    val markup: MarkupSnapshot,
    val videoOrigin: VideoFrameOrigin? = null
)
