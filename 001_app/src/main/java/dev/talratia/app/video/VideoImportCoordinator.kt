/*
 * Holds the state of a video viewer: it opens or imports a video, shows the frame at a chosen
 * index, plays the video on a timer and saves frames as PNG files into the workspace directory.
 * Every action publishes a new copy of one VideoImportState through state. start must run before
 * any action, because every launch uses its scope. Each new job cancels the previous one and bumps
 * a generation counter, so the late catch and finally blocks of a replaced job leave state alone.
 * Frame extraction and file work run under one mutex, so backend calls never overlap.
 */
package dev.talratia.app.video

import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.domain.repository.DesktopDialogService
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VideoImportCoordinator(
    private val backend: VideoBackend,
    private val repository: VideoAssetRepository,
    private val workDir: () -> File,
    private val dialogs: DesktopDialogService,
    private val dispatchers: AppDispatchers,
    private val onWorkspaceChanged: () -> Unit = {},
) {
    private val mutable = MutableStateFlow(VideoImportState())
    val state: StateFlow<VideoImportState> = mutable.asStateFlow()
    // Set only by start; any launch before that throws UninitializedPropertyAccessException.
    private lateinit var scope: CoroutineScope
    private var operation: Job? = null
    // Token that marks the current job; a job acts on state in catch or finally only while the
    // value it captured still matches.
    private var generation = 0L
    // Shared by begin and play, so an extract from a cancelled job finishes before the next one
    // starts.
    private val worker = Mutex()

    fun start(scope: CoroutineScope) {
        this.scope = scope
    }

    fun refreshRecent() {
        // Runs outside operation, so later actions never cancel it.
        scope.launch {
            try {
                val recent = withContext(dispatchers.io) { repository.recent() }
                mutable.value = mutable.value.copy(recent = recent)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(
                    message = "Не удалось прочитать список видео. Проверьте доступ к workspace.",
                )
            }
        }
    }

    fun chooseVideo() {
        // Only this action refuses to run while busy, so an open file dialog is never replaced by
        // a second one.
        if (mutable.value.busy) return
        begin(importing = true) {
            // If the dialog is cancelled, the block returns early and begin's finally still clears
            // busy.
            val file = withContext(dispatchers.io) { dialogs.pickVideo() } ?: return@begin
            load(repository.importVideo(file))
        }
    }

    fun importVideo(file: File) = begin(importing = true) { load(repository.importVideo(file)) }

    fun reopen(directory: File) = begin(importing = true) { load(repository.reopen(directory)) }

    fun openAsset(asset: VideoAsset) = begin(importing = false) { load(asset) }

    private suspend fun load(asset: VideoAsset) {
        val frame = backend.extract(asset.file, asset.timeline.timestamp(0))
        // Stops a replaced load before it scans the directory and overwrites the newer state.
        currentCoroutineContext().ensureActive()
        // Collects only the PNG files whose recorded origin names this asset, ordered by
        // presentation time.
        val saved = workDir().listFiles().orEmpty().asSequence()
            .filter { it.extension == "png" }
            .mapNotNull { file ->
                VideoFrameFiles.extractedOrigin(file)
                    ?.takeIf { it.assetId == asset.id }
                    ?.let { SavedVideoFrame(file, it.presentationTimeUs) }
            }.sortedBy(SavedVideoFrame::timeUs).toList()
        withContext(Dispatchers.Main.immediate) {
            mutable.value = mutable.value.copy(
                asset = asset,
                frame = frame,
                requestedIndex = 0,
                frameIndex = 0,
                saved = saved,
                message = null,
            )
        }
    }

    fun seek(index: Int) {
        val asset = mutable.value.asset ?: return
        // With frameCount 100, an index of 120 becomes 99 and an index of -3 becomes 0.
        val target = index.coerceIn(0, asset.timeline.frameCount - 1)
        // Published before extraction, so step builds on the requested frame rather than on the
        // frame still shown.
        mutable.value = mutable.value.copy(requestedIndex = target)
        begin(importing = false) {
            val frame = backend.extract(asset.file, asset.timeline.timestamp(target))
            currentCoroutineContext().ensureActive()
            withContext(Dispatchers.Main.immediate) {
                mutable.value = mutable.value.copy(frame = frame, frameIndex = target)
            }
        }
    }

    fun seekTime(timeUs: Long) = mutable.value.asset?.let { seek(it.timeline.indexAt(timeUs)) } ?: Unit

    // From requestedIndex 10, two quick step(1) calls request frame 12, and the first extract is
    // cancelled.
    fun step(delta: Int) = seek(mutable.value.requestedIndex + delta)

    fun speed(value: Double) {
        require(value in listOf(0.25, 0.5, 1.0))
        // Playback reads speed once when it starts, so it is stopped rather than left running at
        // the old rate.
        pause()
        mutable.value = mutable.value.copy(speed = value)
    }

    fun play() {
        val current = mutable.value
        val asset = current.asset ?: return
        if (current.busy) return
        // A second play call acts as pause.
        if (current.playing) return pause()
        cancelOperation()
        val token = generation
        mutable.value = mutable.value.copy(playing = true, message = null)
        operation = scope.launch {
            try {
                // Starting on the last frame restarts playback from the beginning.
                var startUs = if (current.frameIndex == asset.timeline.frameCount - 1) {
                    0L
                } else {
                    asset.timeline.timestamp(current.frameIndex)
                }
                val start = System.nanoTime()
                while (isActive) {
                    // Nanoseconds become microseconds and are scaled by speed: 2,000,000,000 ns at
                    // 0.5 adds 1,000,000 µs to startUs.
                    val time = startUs +
                        ((System.nanoTime() - start) / 1_000L * current.speed).toLong()
                    val index = asset.timeline.indexAt(time)
                    // A new frame is extracted only when the index changes or no frame is shown
                    // yet; other ticks only poll the time.
                    if (index != mutable.value.frameIndex || mutable.value.frame == null) {
                        val frame = withContext(dispatchers.io) {
                            worker.withLock { backend.extract(asset.file, asset.timeline.timestamp(index)) }
                        }
                        ensureActive()
                        mutable.value = mutable.value.copy(
                            frame = frame,
                            requestedIndex = index,
                            frameIndex = index,
                        )
                    }
                    // The end is checked after the last frame is shown; between ticks the loop
                    // waits 10 ms.
                    if (time >= asset.timeline.durationUs) break
                    delay(10)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(
                    message = "Не удалось воспроизвести видео. Выберите кадр или откройте другой файл.",
                )
            } finally {
                // A newer action has already set playing for itself, so this job clears it only if
                // it is still current.
                if (token == generation) mutable.value = mutable.value.copy(playing = false)
            }
        }
    }

    fun saveFrame(onSaved: (File) -> Unit = {}) {
        val selected = mutable.value
        if (!selected.canSave) return
        val asset = selected.asset ?: return
        val frame = selected.frame ?: return
        // If this frame's timestamp already has a file on disk, that file is passed back and
        // nothing is written.
        selected.saved.find { it.timeUs == frame.presentationTimeUs && it.file.isFile }?.let {
            return onSaved(it.file)
        }
        begin(importing = false) {
            val file = VideoFrameFiles.save(workDir(), asset, frame)
            withContext(Dispatchers.Main.immediate) {
                // The new entry is appended, so the list is no longer sorted by time until the
                // next load.
                mutable.value = mutable.value.copy(saved = mutable.value.saved + SavedVideoFrame(file, frame.presentationTimeUs))
                onWorkspaceChanged()
                onSaved(file)
            }
        }
    }

    fun pause() {
        cancelOperation()
        mutable.value = mutable.value.copy(
            requestedIndex = mutable.value.frameIndex,
            busy = false,
            importing = false,
            playing = false,
        )
    }

    private fun cancelOperation() {
        // Bumped before the cancel, so the cancelled job's finally sees a stale token.
        generation += 1
        operation?.cancel()
        operation = null
    }

    private fun begin(importing: Boolean = false, work: suspend () -> Unit) {
        cancelOperation()
        val token = generation
        mutable.value = mutable.value.copy(busy = true, importing = importing, playing = false, message = null)
        operation = scope.launch {
            try {
                withContext(dispatchers.io) {
                    worker.withLock { work() }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures of a job that was already replaced are dropped silently.
                if (token != generation) return@launch
                mutable.value = mutable.value.copy(
                    message = if (importing) {
                        "Не удалось открыть видео. Нужен MP4/MOV с H.264 SDR, до 2 GiB и 30 минут. Проверьте файл и свободное место."
                    } else {
                        "Не удалось получить или сохранить кадр. Проверьте файл, место на диске и повторите действие."
                    },
                )
            } finally {
                // Only the current job clears busy and aligns requestedIndex with the shown frame,
                // whether it ended in success, failure or an early return.
                if (token == generation) {
                    mutable.value = mutable.value.copy(
                        busy = false,
                        importing = false,
                        requestedIndex = mutable.value.frameIndex,
                    )
                }
            }
        }
    }
}
