/*
 * Records a live encoded video stream into a file and saves it to the repository. A source session
 * pushes packets through onPacket into a bounded queue, and run, on the caller's thread, drains
 * that queue into a writer while checking time, size, disk and format limits. Both threads share
 * accepting, queuedBytes and stoppedAt under guard. The end cause lives in reason, and only the
 * first cause set is kept. run exits once onClosed has set ended and the queue is empty; it then
 * finalizes, commits and reports each phase through publish.
 */
package dev.talratia.app.video

import dev.talratia.mirroring.EncodedPacketSink
import dev.talratia.mirroring.LiveSession
import dev.talratia.mirroring.ScrcpyProtocol
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class AndroidRecordingRun(
    private val repository: VideoAssetRepository,
    private val writerFactory: (File) -> RecordingWriter,
    private val sourceFactory: (EncodedPacketSink) -> LiveSession,
    private val sourceName: String,
    private val publish: (AndroidRecordingState) -> Unit,
    private val onPublishFailed: (RecordingTarget, RecordingEnd) -> Unit,
    private val nanoTime: () -> Long = System::nanoTime,
) : EncodedPacketSink {
    private data class Queued(val packet: ScrcpyProtocol.Packet, val receivedAt: Long)
    /**
     * Bounded to 16 entries; onPacket also caps the bytes waiting in the queue at 32 MiB.
     */
    private val queue = ArrayBlockingQueue<Queued>(16)
    private val guard = Any()
    private var queuedBytes = 0L
    private var accepting = true
    @Volatile private var ended = false
    @Volatile private var source: LiveSession? = null
    private val reason = AtomicReference<RecordingEnd?>(null)
    @Volatile private var stoppedAt: Long? = null
    private var startedAt: Long? = null
    private var firstPts = 0L
    private var lastPts = 0L
    private var samples = 0
    private var encodedBytes = 0L

    /**
     * Runs on the source's thread. Packets that arrive after stopping are dropped by the non-local
     * return. A full queue, or going over the byte cap, ends the recording as Overloaded, e.g. 31
     * MiB queued plus a 2 MiB packet.
     */
    override fun onPacket(packet: ScrcpyProtocol.Packet) {
        val accepted = synchronized(guard) {
            if (!accepting || reason.get() != null) return
            if (queuedBytes + packet.bytes.size > 32L * 1024L * 1024L) return@synchronized false
            queue.offer(Queued(packet, nanoTime())).also { added ->
                if (added) queuedBytes += packet.bytes.size
            }
        }
        // Called after guard is released, so source.stop does not run under the lock.
        if (!accepted) stop(RecordingEnd.Overloaded)
    }

    /**
     * Disconnected is recorded only if no earlier cause exists. Setting ended lets run finish
     * draining and leave its loop.
     */
    override fun onClosed(error: Exception?) {
        synchronized(guard) {
            accepting = false
            reason.compareAndSet(null, RecordingEnd.Disconnected)
            if (stoppedAt == null) stoppedAt = nanoTime()
        }
        ended = true
    }

    /**
     * Safe to call from any thread and more than once: compareAndSet keeps the first cause, and
     * stoppedAt is set only once.
     */
    fun stop(end: RecordingEnd = RecordingEnd.User) {
        reason.compareAndSet(null, end)
        synchronized(guard) {
            accepting = false
            if (stoppedAt == null) stoppedAt = nanoTime()
        }
        source?.stop()
    }

    fun run() {
        var target: RecordingTarget? = null
        var writer: RecordingWriter? = null
        var finalized = false
        val preparingAt = nanoTime()
        try {
            target = repository.beginRecording(sourceName)
            writer = writerFactory(target.file)
            val session = sourceFactory(this)
            var geometry: Pair<Int, Int>? = null
            var config: ByteArray? = null
            // Setting source and checking reason under the same lock covers a stop that came
            // before source was set. In that case the session is never started, and ended makes
            // the loop exit.
            synchronized(guard) {
                source = session
                if (reason.get() == null) session.start() else ended = true
            }
            while (true) {
                if (ended && queue.isEmpty()) break
                if (reason.get() == null) {
                    // Limits are checked only while no cause is set. No appended frame within 15 s
                    // gives NoFirstFrame. MAX_DURATION_US times 1000 converts 30 min to
                    // nanoseconds.
                    if (startedAt == null && nanoTime() - preparingAt > 15_000_000_000L) {
                        stop(RecordingEnd.NoFirstFrame)
                    } else if (startedAt != null && nanoTime() - startedAt!! >= MAX_DURATION_US * 1_000L) {
                        stop(RecordingEnd.Limit)
                    } else if (target.directory.usableSpace < VideoAssetRepository.RESERVE_BYTES) {
                        stop(RecordingEnd.DiskFull)
                    }
                }
                // The 100 ms timeout lets the limit checks and progress updates run even when no
                // packets arrive.
                val event = queue.poll(100, TimeUnit.MILLISECONDS)
                if (event == null) {
                    publish(progress())
                    continue
                }
                val packet = event.packet
                synchronized(guard) { queuedBytes -= packet.bytes.size }
                // Geometry packets never reach the writer. A change after the first sample ends
                // the recording as FormatChanged.
                if (packet.geometry != null) {
                    if (geometry == null || geometry == packet.geometry || samples <= 0) {
                        geometry = packet.geometry
                        continue
                    }
                    stop(RecordingEnd.FormatChanged)
                    break
                }
                // Config packets are still written. Only a config that differs after samples exist
                // counts as a format change.
                if (packet.config) {
                    if (samples > 0 && config != null && !config.contentEquals(packet.bytes)) {
                        stop(RecordingEnd.FormatChanged)
                        break
                    }
                    config = packet.bytes
                }
                // Limits are a byte ceiling, 120000 samples, or a pts span of at least 30 min,
                // ignoring config packets. For example, firstPts 1_000_000 and pts 1_801_000_000
                // give a span of exactly MAX_DURATION_US.
                if (encodedBytes + packet.bytes.size > 2_139_095_040L || samples >= 120_000 ||
                    samples > 0 && packet.pts - firstPts >= MAX_DURATION_US && !packet.config
                ) {
                    stop(RecordingEnd.Limit)
                    break
                }
                try {
                    // encodedBytes counts every written packet, but samples count only packets the
                    // writer reports as appended. The first appended packet fixes startedAt to its
                    // arrival time and fixes firstPts.
                    val appended = writer.append(packet)
                    encodedBytes += packet.bytes.size
                    if (appended) {
                        if (startedAt == null) {
                            startedAt = event.receivedAt
                            firstPts = packet.pts
                        }
                        lastPts = packet.pts - firstPts
                        samples++
                    }
                } catch (_: Exception) { stop(RecordingEnd.EncodingError); break }
                publish(progress())
            }
            // stop makes sure stoppedAt is set and the source is told to stop before finishing.
            val end = reason.get() ?: RecordingEnd.Disconnected
            stop(end)
            // Nothing usable was written, so the directory is deleted. The finally block still
            // runs after the return.
            if (samples == 0) {
                publish(AndroidRecordingState(
                    if (reason.get() == RecordingEnd.User) RecordingPhase.Cancelled else RecordingPhase.Failed,
                    sourceName, end = reason.get(),
                    message = "Запись завершена до первого пригодного кадра."))
                target.directory.deleteRecursively()
                return
            }
            // Wall-clock time from the first frame to the stop, raised to lastPts+1 and capped at
            // 30 min. For example, 5e9 ns gives 5_000_000 µs, but with lastPts 5_200_000 the
            // result is 5_200_001.
            val durationUs = (((stoppedAt ?: nanoTime()) - startedAt!!) / 1_000L)
                .coerceAtLeast(lastPts + 1L).coerceAtMost(MAX_DURATION_US)
            publish(progress().copy(phase = RecordingPhase.Finishing, durationUs = durationUs))
            writer.finish(durationUs); finalized = true
            val committedReason = reason.get() ?: RecordingEnd.User
            try {
                val asset = repository.commitRecording(target, committedReason)
                publish(AndroidRecordingState(RecordingPhase.Saved, sourceName, asset.timeline.durationUs,
                    asset = asset, end = committedReason, message = endMessage(committedReason)))
            } catch (_: Exception) {
                onPublishFailed(target, committedReason)
                publish(AndroidRecordingState(RecordingPhase.SaveFailed, sourceName, durationUs, end = committedReason,
                    message = "MP4 завершён, но не добавлен в библиотеку. Освободите место и повторите сохранение.", recoveryFile = target.file))
            }
        } catch (_: Exception) {
            // A partial file is offered only if it exists and is not empty.
            val file = target?.file; val partial = file?.takeIf { it.isFile && it.length() > 0L }
            publish(AndroidRecordingState(RecordingPhase.Failed, sourceName, message =
                "Не удалось записать MP4. Проверьте USB, разрешение ADB, свободное место и повторите запись.",
                end = reason.get(), recoveryFile = partial))
        } finally {
            // Each cleanup step is wrapped on its own, so one failure does not skip the rest.
            runCatching { source?.stop() }; runCatching { source?.awaitStopped(3000) }
            runCatching { source?.close() }; runCatching { writer?.close() }
            // A finalized file, or one holding samples, is left on disk.
            if (!finalized && samples == 0) target?.directory?.deleteRecursively()
        }
    }

    /**
     * The elapsed time uses stoppedAt once stopping has begun, so it stops growing, and it is
     * clamped to 0..MAX_DURATION_US.
     */
    private fun progress(): AndroidRecordingState {
        val phase = when {
            reason.get() != null -> RecordingPhase.Finishing
            startedAt != null -> RecordingPhase.Recording
            else -> RecordingPhase.Preparing
        }
        return AndroidRecordingState(
            phase, sourceName,
            startedAt?.let { (((stoppedAt ?: nanoTime()) - it) / 1_000L).coerceIn(0L, MAX_DURATION_US) } ?: 0L,
            end = reason.get(),
        )
    }

    companion object {
        /**
         * 30 minutes, i.e. 1_800_000_000 µs.
         */
        const val MAX_DURATION_US: Long = 30L * 60L * 1_000_000L
        fun endMessage(end: RecordingEnd): String? = when (end) {
            // A user stop carries no message in the saved state.
            RecordingEnd.User -> null
            RecordingEnd.Disconnected -> "Подключение прервано. Сохранена доступная часть записи."
            RecordingEnd.Limit -> "Запись сохранена до допустимого лимита."
            RecordingEnd.Sleep -> "Компьютер переходит в сон. Запись завершена и сама не возобновится."
            RecordingEnd.NoFirstFrame -> "Не получен первый кадр."
            RecordingEnd.FormatChanged -> "Параметры экрана изменились — запись завершена. Можно начать новую."
            RecordingEnd.DiskFull -> "Запись завершена: осталось мало места на диске."
            RecordingEnd.Overloaded -> "Запись остановлена: диск не успевает принимать видео."
            RecordingEnd.EncodingError -> "Поток видео изменился или содержит ошибку. Сохранена читаемая часть."
        }
    }
}
