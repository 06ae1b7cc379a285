/*
 * Holds the video import screen state: the asset, the frame and its indexes, playback and speed,
 * the saved and recent lists, and a message.
 */
package dev.talratia.app.video

data class VideoImportState(
    val asset: VideoAsset? = null,
    val frame: VideoFrame? = null,
    val frameIndex: Int = 0,
    val requestedIndex: Int = 0,
    val busy: Boolean = false,
    val importing: Boolean = false,
    val playing: Boolean = false,
    val speed: Double = 1.0,
    val saved: List<SavedVideoFrame> = emptyList(),
    val recent: List<RecentVideo> = emptyList(),
    val message: String? = null,
) {
    /**
     * Saving needs a loaded frame and is blocked while busy or playing.
     */
    val canSave: Boolean
        get() = asset != null && frame != null && !busy && !playing
}
