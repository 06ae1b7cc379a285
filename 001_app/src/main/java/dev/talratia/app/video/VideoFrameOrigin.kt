package dev.talratia.app.video

/** Source asset and presentation time of a saved video frame. */
data class VideoFrameOrigin(
    val assetId: String,
    val presentationTimeUs: Long
)
