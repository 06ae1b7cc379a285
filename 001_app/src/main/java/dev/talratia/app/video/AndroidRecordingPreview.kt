/*
 * Hands video packets from the caller's thread through a bounded queue to a daemon worker, which
 * decodes them and publishes each frame it gets as a preview state. One lock guards the byte
 * count, the stop flag and every publish, so no frame goes out after fail or close. An overflow or
 * a decoder error stops the preview for good.
 */
package dev.talratia.app.video

import dev.talratia.mirroring.FrameDecoder
import dev.talratia.mirroring.LiveFrame
import dev.talratia.mirroring.ScrcpyProtocol
import dev.talratia.video.VideoToolboxDecoder
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

class AndroidRecordingPreview(
    private val decoderFactory: () -> FrameDecoder,
    private val publish: (RecordingPreviewState) -> Unit
) : AutoCloseable {
    private val guard = Any()
    private val queue = ArrayBlockingQueue<ScrcpyProtocol.Packet>(8)
    private var queuedBytes = 0L

    @Volatile
    private var stopped = false
    /**
     * The thread starts during construction, so guard, queue and stopped must stay declared above
     * this field so they are set before decode runs.
     */
    private val worker = Thread(::decode, "snapper-recording-preview").apply {
        isDaemon = true
        start()
    }

    fun onPacket(packet: ScrcpyProtocol.Packet) {
        // Packets that carry geometry are dropped and never reach the decoder.
        if (packet.geometry != null) return

        synchronized(guard) {
            if (stopped) return
            // Stop the preview rather than hold more than 32 MiB of undecoded packets
            if (queuedBytes + packet.bytes.size > 32 * 1024 * 1024 || !queue.offer(packet)) {
                fail("Предпросмотр не успевает за потоком. Запись продолжается.")
                return
            }
            queuedBytes += packet.bytes.size
        }
    }

    private fun decode() {
        var decoder: FrameDecoder? = null
        try {
            val sessionId = UUID.randomUUID().toString()
            var frameId = 0L
            while (!stopped) {
                // The timeout lets the loop notice stopped when no packets arrive, since close
                // never interrupts this thread.
                val packet = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                synchronized(guard) { queuedBytes -= packet.bytes.size }
                if (stopped) break
                val currentDecoder = decoder ?: decoderFactory().also { decoder = it }
                // A null result means no frame yet, so frameId counts only decoded frames.
                val pixels = currentDecoder.submit(packet.bytes, packet.pts) ?: continue
                frameId++
                val frame = LiveFrame(
                    sessionId,
                    0,
                    frameId,
                    packet.pts,
                    pixels
                )
                synchronized(guard) {
                    if (!stopped) publish(
                        RecordingPreviewState(
                            frame
                        )
                    )
                }
            }
        } catch (_: Exception) {
            synchronized(guard) {
                if (!stopped) fail("Не удалось показать экран. Запись продолжается.")
            }
        } finally {
            runCatching { decoder?.close() }
        }
    }

    /**
     * Callers must already hold guard.
     */
    private fun fail(message: String) {
        stopped = true
        queue.clear()
        queuedBytes = 0
        publish(
            RecordingPreviewState(
                error = message
            )
        )
    }

    override fun close() {
        synchronized(guard) {
            stopped = true
            queue.clear()
            queuedBytes = 0
            publish(RecordingPreviewState())
        }
    }
}

fun recordingPreviewDecoder(): FrameDecoder {
    val delegate = VideoToolboxDecoder()
    return object : FrameDecoder {
        override fun submit(bytes: ByteArray, pts: Long) =
            delegate.submit(bytes, pts)

        override fun close() = delegate.close()
    }
}
