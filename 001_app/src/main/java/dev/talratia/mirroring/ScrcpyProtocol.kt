/*
 * Reads the device's video socket in a fixed order and builds messages for the control socket. A
 * caller reads the device name once, then the codec header, then packets until [readPacket]
 * returns null. Config packets can go to [configGeometry] to learn a changed picture size. [touch]
 * and [rotate] produce bytes to write the other way.
 */
package dev.talratia.mirroring

import java.io.DataInputStream
import java.io.EOFException
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Utils

/**
 * The device's stream format: on the video socket the device name (64 bytes), the codec header
 * (codec id, width, height) and then packets, each with a 12-byte header (pts with the config and
 * key-frame flags in its top bits, and the payload size). Control messages go the other way on the
 * control socket.
 */
object ScrcpyProtocol {
    const val DEVICE_NAME_LENGTH = 64
    /** "h264" as a big-endian int. */
    const val CODEC_H264 = 0x68323634
    private const val FLAG_CONFIG = 1L shl 63
    private const val FLAG_KEY_FRAME = 1L shl 62
    /**
     * The low 62 bits: the pts with both flag bits cleared.
     */
    private const val PTS_MASK = FLAG_KEY_FRAME - 1
    private const val TYPE_INJECT_TOUCH_EVENT = 2
    private const val TYPE_ROTATE_DEVICE = 11
    const val ACTION_DOWN = 0
    const val ACTION_UP = 1

    /**
     * One packet of Annex-B H.264, or, with [geometry] set and no bytes, the picture size from the
     * codec header or from a changed sequence parameter set.
     */
    class Packet(
        val bytes: ByteArray,
        val pts: Long,
        val config: Boolean = false,
        val keyframe: Boolean = false,
        val geometry: Pair<Int, Int>? = null,
    )

    fun readDeviceName(input: DataInputStream): String {
        val name = ByteArray(DEVICE_NAME_LENGTH).also(input::readFully)
        /**
         * The name is cut at the first NUL; with no NUL, all 64 bytes are decoded.
         */
        return String(name, Charsets.UTF_8).substringBefore('\u0000')
    }

    /** The codec header as a geometry packet. */
    fun readCodecHeader(input: DataInputStream): Packet {
        val codec = input.readInt()
        require(codec == CODEC_H264) { "Unsupported codec 0x${codec.toString(16)}" }
        val width = input.readInt()
        val height = input.readInt()
        return Packet(ByteArray(0), 0, geometry = width to height)
    }

    /** The next packet, or null at the end of the stream. */
    fun readPacket(input: DataInputStream): Packet? {
        // readLong throws EOFException when fewer than 8 bytes remain, so a stream that ends at or
        // inside a header yields null; an end inside the payload still throws from readFully.
        val ptsAndFlags = try {
            input.readLong()
        } catch (_: EOFException) {
            return null
        }
        val bytes = ByteArray(input.readInt()).also(input::readFully)
        return Packet(
            bytes,
            ptsAndFlags and PTS_MASK,
            config = ptsAndFlags and FLAG_CONFIG != 0L,
            keyframe = ptsAndFlags and FLAG_KEY_FRAME != 0L,
        )
    }

    /** The picture size a config packet's sequence parameter set gives, if it holds one. */
    fun configGeometry(packet: Packet): Pair<Int, Int>? {
        // Only the first sequence parameter set is read; the result is null when the packet holds
        // none.
        val sps = H264Utils.getRawSPS(ByteBuffer.wrap(packet.bytes)).firstOrNull() ?: return null
        val size = H264Utils.getPicSize(H264Utils.readSPS(sps))
        return size.width to size.height
    }

    /** A touch of one finger at (x, y) on a screen of the given size, as the picture shows it. */
    fun touch(action: Int, x: Int, y: Int, screenWidth: Int, screenHeight: Int): ByteArray =
        ByteBuffer.allocate(32)
            .put(TYPE_INJECT_TOUCH_EVENT.toByte())
            .put(action.toByte())
            .putLong(-1L)
            .putInt(x).putInt(y)
            .putShort(screenWidth.toShort()).putShort(screenHeight.toShort())
            .putShort(if (action == ACTION_UP) 0 else 0xFFFF.toShort())
            .putInt(1).putInt(if (action == ACTION_UP) 0 else 1)
            .array()

    /**
     * A single type byte with no payload.
     */
    fun rotate(): ByteArray = byteArrayOf(TYPE_ROTATE_DEVICE.toByte())
}
