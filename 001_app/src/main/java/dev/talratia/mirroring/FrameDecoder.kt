/*
 * Decodes one stream: the session creates it lazily, feeds it packets in order, and closes it when
 * the stream ends.
 */
package dev.talratia.mirroring

/**
 * Turns the encoded packets of one stream into pictures. [submit] returns the picture a packet
 * completes (width, height, the time in two words, then one ARGB pixel per entry), or null when it
 * completes none.
 */
interface FrameDecoder {
    fun submit(bytes: ByteArray, pts: Long): IntArray?
    fun close()
}
