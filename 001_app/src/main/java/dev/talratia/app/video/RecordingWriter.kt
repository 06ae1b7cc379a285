/*
 * Closeable sink for stream packets; finish takes a duration in microseconds.
 */
package dev.talratia.app.video

import dev.talratia.mirroring.ScrcpyProtocol

interface RecordingWriter : AutoCloseable {
    fun append(packet: ScrcpyProtocol.Packet): Boolean
    fun finish(durationUs: Long)
}
