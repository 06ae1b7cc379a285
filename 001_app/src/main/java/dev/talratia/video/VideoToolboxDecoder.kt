/*
 * Decodes a live H.264 stream one packet at a time into the same int layout as file frames. Any
 * packet carrying a sequence parameter set resizes the decoder planes. Pictures come back only
 * after such a packet has been seen.
 */
package dev.talratia.video

import dev.talratia.mirroring.FrameDecoder
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.codecs.h264.H264Utils

/**
 * Decodes an H.264 Annex-B stream packet by packet with JCodec. Parameter sets may come alone or
 * in front of a picture.
 */
class VideoToolboxDecoder : FrameDecoder {
    private var decoder: H264Decoder? = H264Decoder()
    private var buffer: Array<ByteArray>? = null

    /** The picture of this packet in the layout of [VideoFileReader.frame], or null when it holds none. */
    override fun submit(bytes: ByteArray, pts: Long): IntArray? {
        // A null decoder marks a closed instance, so submit after close throws
        // IllegalStateException.
        val decoder = checkNotNull(decoder) { "Декодер закрыт." }
        // JCodec unescapes the bytes it reads in place, so it gets a copy: the caller's packet may
        // still be on its way into a recording.
        val data = bytes.copyOf()
        H264Utils.getRawSPS(ByteBuffer.wrap(data)).firstOrNull()?.let { sps ->
            val size = H264Utils.getPicSize(H264Utils.readSPS(sps))
            buffer = planes(size.width to size.height)
        }
        val planes = buffer ?: return null
        val picture = decoder.decodeFrame(ByteBuffer.wrap(data), planes) ?: return null
        // The caller's pts is stored in entries 2 and 3 as the frame's time.
        return argb(picture, pts)
    }

    override fun close() {
        decoder = null
        buffer = null
    }
}
