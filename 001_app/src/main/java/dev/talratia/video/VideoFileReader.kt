/*
 * Opens an MP4 or MOV file on every call and builds a table of each video sample's presentation
 * time and sync flag from the track boxes. Size, timeline, orientation and single-frame queries
 * are answered from that table. Frame decoding reuses one JCodec decoder and remembers the last
 * sample it decoded. Consecutive forward calls on the same file then decode only the new samples,
 * and that shared state is why [frame] is synchronized.
 */
package dev.talratia.video

import java.io.File
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.codecs.h264.H264Utils
import org.jcodec.common.DemuxerTrackMeta
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.containers.mp4.boxes.TrakBox
import org.jcodec.containers.mp4.boxes.VideoSampleEntry
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.scale.AWTUtil

/**
 * Reads H.264 video from MP4/MOV files with JCodec: the timeline from the sample tables and single
 * frames decoded from the preceding sync sample.
 */
class VideoFileReader {
    private val decoder = H264Decoder()
    private var buffer: Array<ByteArray>? = null
    // The last decoded sample, so that stepping forward continues decoding instead of starting
    // again at the sync sample.
    private var decodedKey: String? = null
    private var decodedIndex = -1

    /** Duration in µs, width, height, then the frame times in µs in presentation order. */
    fun inspect(file: File): LongArray = open(file) { _, track, samples ->
        val entry = videoEntry(track.box)
        // Samples before the first edit's media time come out negative and are dropped. Sorting
        // turns decode order into presentation order.
        longArrayOf(samples.durationUs, entry.width.toLong(), entry.height.toLong()) +
            samples.timesUs.filter { it >= 0 }.sorted()
    }

    /** Audio track count and clockwise quarter turns of the video track. */
    fun tracks(file: File): IntArray = open(file) { demuxer, track, _ ->
        val turns = when (track.meta.orientation) {
            DemuxerTrackMeta.Orientation.D_90 -> 1
            DemuxerTrackMeta.Orientation.D_180 -> 2
            DemuxerTrackMeta.Orientation.D_270 -> 3
            else -> 0
        }
        intArrayOf(demuxer.audioTracks.size, turns)
    }

    /** Width, height, the frame time in µs as high and low word, then one ARGB pixel per entry. */
    @Synchronized
    fun frame(file: File, presentationTimeUs: Long): IntArray = open(file) { _, track, samples ->
        val avcC = H264Utils.parseAVCC(videoEntry(track.box))
        // The target is the sample whose presentation time is closest to the request. Decoding
        // runs from the last sync sample at or before it.
        val target = samples.timesUs.indices.minBy { kotlin.math.abs(samples.timesUs[it] - presentationTimeUs) }
        val sync = (target downTo 0).first { samples.sync[it] }
        // Path, size and modification time together stand for one version of the file.
        val key = "${file.canonicalPath}:${file.length()}:${file.lastModified()}"
        // E.g. with sync 0, last decoded 10 and target 12, only samples 11 and 12 are decoded; a
        // target of 10 or less restarts at the sync sample.
        val start = if (key == decodedKey && decodedIndex in sync until target) decodedIndex + 1 else sync
        if (start == sync) {
            decoder.addSps(avcC.spsList)
            decoder.addPps(avcC.ppsList)
            buffer = planes(H264Utils.readSPS(avcC.spsList.first().duplicate()).let(H264Utils::getPicSize).let { it.width to it.height })
        }
        // Cleared first, so that a failure while decoding leaves no cache that would skip samples
        // next time.
        decodedKey = null
        track.gotoFrame(start.toLong())
        var picture: Picture? = null
        for (index in start..target) {
            val packet = track.nextFrame() ?: break
            // The demuxer hands out packets already turned into Annex-B.
            picture = decoder.decodeFrame(packet.data, buffer)
        }
        decodedKey = key
        decodedIndex = target
        // The returned time is the chosen sample's time, not the requested one.
        argb(checkNotNull(picture) { "Кадр не декодирован." }, samples.timesUs[target])
    }

    private class Samples(val timesUs: LongArray, val sync: BooleanArray, val durationUs: Long)

    private fun <T> open(file: File, read: (MP4Demuxer, AbstractMP4DemuxerTrack, Samples) -> T): T {
        val channel = NIOUtils.readableChannel(file)
        try {
            val demuxer = MP4Demuxer.createMP4Demuxer(channel)
            val track = demuxer.videoTrack as? AbstractMP4DemuxerTrack ?: error("В файле нет видео.")
            return read(demuxer, track, samples(track.box))
        } finally {
            // The channel is closed even when read throws, so read must take everything it needs
            // before returning.
            channel.close()
        }
    }

    private fun videoEntry(trak: TrakBox): VideoSampleEntry {
        val entry = trak.sampleEntries.firstOrNull() as? VideoSampleEntry
        require(entry != null && entry.fourcc in setOf("avc1", "avc3")) { "Нужно видео H.264." }
        return entry
    }

    private fun samples(trak: TrakBox): Samples {
        val scale = trak.timescale.toLong()
        // The first edit that plays media gives the media time shown at zero.
        val shift = trak.edits.orEmpty().firstOrNull { it.mediaTime >= 0 }?.mediaTime ?: 0L
        val count = trak.stts.entries.sumOf { it.sampleCount.toLong() }.toInt()
        val times = LongArray(count)
        var index = 0
        var dts = 0L
        // stts stores decode durations as runs; adding them up gives each sample's decode time in
        // the track timescale.
        for (entry in trak.stts.entries) repeat(entry.sampleCount) {
            times[index++] = dts
            dts += entry.sampleDuration
        }
        index = 0
        // ctts offsets, also stored as runs, are added in sample order to turn decode times into
        // presentation times.
        trak.ctts?.entries?.forEach { entry ->
            repeat(entry.count) { if (index < count) times[index++] += entry.offset.toLong() }
        }
        // stss numbers samples from 1; without an stss table, every sample is a sync sample.
        val sync = trak.stss?.syncSamples?.let { numbers ->
            BooleanArray(count).also { flags -> numbers.forEach { if (it in 1..count) flags[it - 1] = true } }
        } ?: BooleanArray(count) { true }
        return Samples(
            LongArray(count) { (times[it] - shift) * 1_000_000L / scale },
            sync,
            trak.mediaDuration * 1_000_000L / scale,
        )
    }

    companion object {
        /** JCodec is part of the program, so every platform can read video. */
        val supported: Boolean = true
    }
}

/** Decoder planes for a picture of the given size, rounded up to whole macroblock pairs. */
internal fun planes(size: Pair<Int, Int>): Array<ByteArray> =
    Picture.create((size.first + 15) / 16 * 16, (size.second + 31) / 32 * 32, ColorSpace.YUV444).data

/** The layout both readers hand out: width, height, the time in two words, then ARGB pixels. */
internal fun argb(picture: Picture, timeUs: Long): IntArray {
    val image = AWTUtil.toBufferedImage(picture)
    val result = IntArray(4 + image.width * image.height)
    result[0] = image.width
    result[1] = image.height
    // The time is split into its high and then low 32 bits; rebuild it as (hi.toLong() shl 32) or
    // (lo.toLong() and 0xFFFFFFFF).
    result[2] = (timeUs ushr 32).toInt()
    result[3] = timeUs.toInt()
    image.getRGB(0, 0, image.width, image.height, result, 4, image.width)
    return result
}
