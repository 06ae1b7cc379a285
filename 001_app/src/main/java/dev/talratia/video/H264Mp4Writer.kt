/*
 * Turns a live H.264 packet stream into an MP4 file. Each picture is held back until the next one
 * arrives, so its duration can be set from the gap. Parameter-set packets are remembered so they
 * can prefix the first keyframe, and the track is created only on that keyframe. Call append for
 * each packet, then finish, then close.
 */
package dev.talratia.video

import java.io.File
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Utils
import org.jcodec.codecs.h264.io.model.NALUnit
import org.jcodec.codecs.h264.io.model.NALUnitType
import org.jcodec.common.Codec
import org.jcodec.common.MuxerTrack
import org.jcodec.common.VideoCodecMeta
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Packet
import org.jcodec.containers.mp4.muxer.MP4Muxer

/**
 * Muxes H.264 Annex-B packets into an MP4 file with JCodec. Times are in µs and start at the first
 * written sample; each sample lasts until the next one, the last one until [finish]'s duration.
 */
class H264Mp4Writer(file: File) {
    private val channel = NIOUtils.writableChannel(file)
    private val muxer = MP4Muxer.createMP4MuxerToChannel(channel)
    private var track: MuxerTrack? = null
    private var config: ByteArray? = null
    private var pending: Packet? = null
    private var firstPts = 0L
    private var frameNo = 0L

    /** False for a packet that holds no picture (parameter sets are kept) or a picture before the first keyframe. */
    fun append(bytes: ByteArray, pts: Long, keyframe: Boolean): Boolean {
        // Packets are sorted by their NAL unit types; the caller's keyframe flag only decides
        // where the track may start and the sample's frame type.
        val types = H264Utils.splitFrame(ByteBuffer.wrap(bytes)).map { NALUnit.read(it.duplicate()).type }
        if (types.none { it == NALUnitType.IDR_SLICE || it == NALUnitType.NON_IDR_SLICE }) {
            if (NALUnitType.SPS in types) config = bytes.copyOf()
            return false
        }
        var data = bytes
        if (track == null) {
            if (!keyframe) return false
            // A keyframe without its own SPS gets the last remembered parameter-set packet put in
            // front. With none remembered, the keyframe is dropped and the next keyframe is tried.
            if (NALUnitType.SPS !in types) data = (config ?: return false) + bytes
            val sps = H264Utils.getRawSPS(ByteBuffer.wrap(data)).first()
            val size = H264Utils.getPicSize(H264Utils.readSPS(sps))
            track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J))
            firstPts = pts
        }
        // Closes the previous sample with this one's relative time; e.g. samples at pts 1_000_000
        // and 1_033_333 are stored at 0 with a duration of 33_333.
        write(pts - firstPts)
        pending = Packet.createPacket(
            ByteBuffer.wrap(data), pts - firstPts, 1_000_000, 0, frameNo++,
            if (keyframe) Packet.FrameType.KEY else Packet.FrameType.INTER, null,
        )
        return true
    }

    fun finish(durationUs: Long) {
        write(durationUs)
        muxer.finish()
    }

    fun close() {
        channel.close()
    }

    /** Writes the held sample, which lasts until [untilUs]. */
    private fun write(untilUs: Long) {
        val packet = pending ?: return
        packet.setDuration(untilUs - packet.pts)
        checkNotNull(track).addFrame(packet)
        pending = null
    }
}
