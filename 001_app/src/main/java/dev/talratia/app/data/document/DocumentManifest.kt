/*
 * Plain data pairing image width and height with density, markup and an optional video frame
 * origin.
 */
package dev.talratia.app.data.document

import dev.talratia.app.ui.main.MarkupSnapshot
import dev.talratia.app.video.VideoFrameOrigin

data class DocumentManifest(
    val width: Int,
    val height: Int,
    val density: Float,
    val markup: MarkupSnapshot,
    val videoOrigin: VideoFrameOrigin? = null
)
