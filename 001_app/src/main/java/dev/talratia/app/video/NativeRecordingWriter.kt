/*
 * Adapts RecordingWriter to H264Mp4Writer, passing each packet's bytes, pts and keyframe flag
 * through; append's result comes straight from the underlying writer.
 */
package dev.talratia.app.video

import dev.talratia.mirroring.ScrcpyProtocol
import dev.talratia.video.H264Mp4Writer
import java.io.File

class NativeRecordingWriter(file: File) : RecordingWriter {
    private val writer = H264Mp4Writer(file)
    override fun append(packet: ScrcpyProtocol.Packet): Boolean = writer.append(packet.bytes, packet.pts, packet.keyframe)
    override fun finish(durationUs: Long) { writer.finish(durationUs) }
    override fun close() = writer.close()
}
