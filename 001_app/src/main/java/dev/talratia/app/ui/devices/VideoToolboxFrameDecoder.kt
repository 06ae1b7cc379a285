package dev.talratia.app.ui.devices

import dev.talratia.mirroring.FrameDecoder
import dev.talratia.video.VideoToolboxDecoder

/**
 * [FrameDecoder] that delegates submitting and closing to a [VideoToolboxDecoder].
 */
private class VideoToolboxFrameDecoder(private val decoder: VideoToolboxDecoder) : FrameDecoder {
    /**
     * Bytes and pts pass straight through; the IntArray returned is the decoder's result.
     */
    override fun submit(bytes: ByteArray, pts: Long): IntArray? = decoder.submit(bytes, pts)
    /**
     * Closing this wrapper closes the wrapped decoder.
     */
    override fun close() = decoder.close()
}
