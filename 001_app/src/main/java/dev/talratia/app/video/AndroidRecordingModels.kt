/*
 * Builds the device session used for recording. It has no playback, turns audio off with a zero
 * bit rate, sends encoded packets to the given sink and stays alive until it is closed.
 */
package dev.talratia.app.video

import dev.talratia.mirroring.EncodedPacketSink
import dev.talratia.mirroring.FrameDecoder
import dev.talratia.mirroring.LiveDeviceSession
import dev.talratia.mirroring.LiveSession
import dev.talratia.mirroring.VideoStreamOptions

internal fun androidRecordingSource(
    adb: String,
    endpoint: String,
    sink: EncodedPacketSink,
): LiveSession = LiveDeviceSession(
    adbPath = adb,
    endpoint = endpoint,
    options = VideoStreamOptions(
        playback = false,
        ownsPlayback = false,
        audioBitRate = 0,
        sink = sink,
        keepAliveUntilClosed = true,
    ),
    decoderFactory = { object : FrameDecoder {
        /**
         * Because submit returns null for every packet, the session decodes nothing itself, and
         * frames come only from the coordinator's preview decoder.
         */
        override fun submit(bytes: ByteArray, pts: Long): IntArray? = null
        override fun close() = Unit
    } },
)
