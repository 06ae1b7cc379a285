/*
 * Passes raw packets to a consumer; the calls run on the reading thread, so slow handling delays
 * the stream.
 */
package dev.talratia.mirroring

/**
 * Receives a session's packets as they are read, on the session's reading thread. [onClosed] comes
 * once when the stream ends: null after a stop or the device's end of stream, else the error.
 */
interface EncodedPacketSink {
    fun onPacket(packet: ScrcpyProtocol.Packet)
    fun onClosed(error: Exception?)
}
