/*
 * Runs at most one device recording at a time on a daemon thread and exposes its progress and a
 * live preview as state flows. start wraps the packet sink so each packet reaches both the
 * AndroidRecordingRun and a preview decoder. Active states are published at once, while the final
 * state waits until the thread has cleared run and worker. When the run reports a failed publish,
 * its target and end are held in pendingSave, which blocks new starts until retrySave commits them
 * or leaveRecoveryFile drops them. Every public method and both worker threads share the
 * coordinator's lock.
 */
package dev.talratia.app.video

import dev.talratia.mirroring.EncodedPacketSink
import dev.talratia.mirroring.FrameDecoder
import dev.talratia.mirroring.LiveSession
import dev.talratia.mirroring.ScrcpyProtocol
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidRecordingCoordinator(
    private val repository: VideoAssetRepository,
    private val writerFactory: (File) -> RecordingWriter = ::NativeRecordingWriter,
    private val sourceFactory: (String, String, EncodedPacketSink) -> LiveSession = ::androidRecordingSource,
    private val previewDecoderFactory: () -> FrameDecoder = ::recordingPreviewDecoder,
) {
    private val mutable = MutableStateFlow(AndroidRecordingState())
    val state: StateFlow<AndroidRecordingState> = mutable.asStateFlow()
    private val mutablePreview = MutableStateFlow(RecordingPreviewState())
    val preview: StateFlow<RecordingPreviewState> = mutablePreview.asStateFlow()
    private var run: AndroidRecordingRun? = null
    private var worker: Thread? = null
    private var pendingSave: Pair<RecordingTarget, RecordingEnd>? = null

    @Synchronized
    fun start(adbPath: String, endpoint: String, sourceName: String): Boolean {
        // Refuses while a worker thread is alive or a failed save still waits for a decision, and
        // the caller gets false.
        if (worker?.isAlive == true || pendingSave != null) return false
        // Caps the name at 160 characters, so a 200-character name keeps its first 160.
        val name = sourceName.take(160)
        // Итоговое состояние публикуется только после завершения потока записи.
        var terminal: AndroidRecordingState? = null
        mutable.value = AndroidRecordingState(RecordingPhase.Preparing, name)
        val preview = AndroidRecordingPreview(previewDecoderFactory) { mutablePreview.value = it }
        val recording = AndroidRecordingRun(
            repository = repository,
            writerFactory = writerFactory,
            sourceFactory = { packetSink -> sourceFactory(adbPath, endpoint, object : EncodedPacketSink {
                // Each packet goes to the recording's sink first and then to the preview decoder.
                override fun onPacket(packet: ScrcpyProtocol.Packet) {
                    packetSink.onPacket(packet)
                    preview.onPacket(packet)
                }
                override fun onClosed(error: Exception?) = packetSink.onClosed(error)
            }) },
            sourceName = name,
            publish = { if (it.active) mutable.value = it else terminal = it },
            onPublishFailed = { target, end -> synchronized(this) { pendingSave = target to end } },
        )
        run = recording
        worker = Thread({
            try {
                recording.run()
            } finally {
                preview.close()
                // Clears run and worker under the lock before the final state appears. If the run
                // produced no final state, for example because it threw, a Failed state is shown
                // instead.
                synchronized(this) {
                    run = null
                    worker = null
                    mutable.value = terminal ?: AndroidRecordingState(
                        phase = RecordingPhase.Failed,
                        sourceName = name,
                        message = "Запись не завершена.",
                    )
                }
            }
        }, "snapper-recording").apply { isDaemon = true }.also { it.start() }
        return true
    }

    @Synchronized
    fun stop() {
        // Does nothing when no run is active.
        run?.stop()
    }

    @Synchronized
    fun interruptedBySleep() {
        run?.stop(RecordingEnd.Sleep)
    }

    @Synchronized
    fun retrySave() {
        val pending = pendingSave ?: return
        // Keeps a retry from overlapping a worker that is still running.
        if (worker?.isAlive == true) return
        val previous = mutable.value
        // The previous state is kept so that a failed retry can restore it exactly.
        mutable.value = previous.copy(phase = RecordingPhase.Finishing)
        worker = Thread({
            try {
                val asset = repository.commitRecording(pending.first, pending.second)
                synchronized(this) {
                    pendingSave = null
                    worker = null
                    mutable.value = AndroidRecordingState(
                        phase = RecordingPhase.Saved,
                        sourceName = previous.sourceName,
                        durationUs = asset.timeline.durationUs,
                        asset = asset,
                        end = pending.second,
                        message = AndroidRecordingRun.endMessage(pending.second),
                    )
                }
            } catch (_: Exception) {
                // pendingSave is left untouched, so the user can retry again or leave the file.
                synchronized(this) {
                    worker = null
                    mutable.value = previous
                }
            }
        }, "snapper-recording-save").apply { isDaemon = true }.also { it.start() }
    }

    @Synchronized
    fun leaveRecoveryFile() {
        if (worker?.isAlive == true) return
        // Acts only when a save is pending. It drops that save without committing it, keeps the
        // file on disk and resets the state to the defaults plus the file path message.
        val file = pendingSave?.first?.file ?: return
        pendingSave = null
        mutable.value = AndroidRecordingState(
            message = "Файл оставлен для восстановления: ${file.absolutePath}",
        )
    }
}
