/*
 * Ties Android and desktop capture, the image document, markup editing, video import and Android
 * screen recording, Jira and MCP state publishing into one screen state. Toolbar clicks arrive as
 * item names in onClick and are dispatched to actions. Most of those actions run through
 * mainUiCoordinator.launchIo on viewModelScope, and on success they reset or restore markup, close
 * the video view, publish MCP state tagged with a source string and rebuild the toolbar.
 * captureError is one error slot shared by every action: each clears it before working and fills
 * it on failure. The toolbar item list is rebuilt whenever any observed flow changes, and video
 * frame handoff is guarded by videoHandoffInProgress so only one runs at a time.
 */
package dev.talratia.app.ui.main

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.ddmlib.IDevice
import dev.talratia.adb.AdbStatus
import dev.talratia.app.mcp.McpStatePublisher
import dev.talratia.app.video.AndroidRecordingCoordinator
import dev.talratia.app.video.RecordingPhase
import dev.talratia.app.video.VideoAsset
import dev.talratia.app.video.VideoFrameFiles
import dev.talratia.app.video.VideoImportCoordinator
import dev.talratia.uikit.LabeledValue
import dev.talratia.uikit.ToolbarItem
import dev.talratia.uikit.ToolbarState
import dev.talratia.video.VideoFileReader
import java.awt.Color
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both video coordinators are optional. When videoImportCoordinator is null, opening video and
 * frame handoff do nothing. When androidRecordingCoordinator is null, recording is ignored and the
 * toolbar gets a null recording phase.
 */
class MainViewModel(
    private val captureCoordinator: CaptureCoordinator,
    internal val imageDocumentCoordinator: ImageDocumentCoordinator,
    internal val markupSession: MarkupSession,
    private val mcpStatePublisher: McpStatePublisher,
    private val jiraCoordinator: JiraCoordinator,
    internal val mainUiCoordinator: MainUiCoordinator,
    val videoImportCoordinator: VideoImportCoordinator? = null,
    val androidRecordingCoordinator: AndroidRecordingCoordinator? = null,
) : ViewModel(), ToolbarState, InfoState, ZoomState {

    /**
     * These pass through the capture coordinator's flows, so device selection and ADB state live
     * there and not here.
     */
    val devices: StateFlow<List<IDevice>> = captureCoordinator.devices
    val adbStatus: StateFlow<AdbStatus> = captureCoordinator.adbStatus
    val selectedDevice: StateFlow<IDevice?> = captureCoordinator.selectedDevice

    /**
     * This holds the user-visible error for every action, not only capture; null means no error is
     * shown.
     */
    val captureError = MutableStateFlow<String?>(null)
    /**
     * This guards chooseReference so only one reference import runs at a time.
     */
    val referenceImportInProgress = MutableStateFlow(false)

    val videoVisible = MutableStateFlow(false)
    /**
     * A video frame waits here while the UI asks what to do with unsaved changes;
     * resolveVideoFrame consumes it.
     */
    val pendingVideoFrame = MutableStateFlow<File?>(null)
    /**
     * This is true while handoffVideoFrame runs; closeVideo, requestVideoFrame, resolveVideoFrame
     * and prepareForUpdate all check it.
     */
    val videoHandoffInProgress = MutableStateFlow(false)

    val editorSource = imageDocumentCoordinator.editorSource
    val imageEdgeMap = imageDocumentCoordinator.imageEdgeMap
    val image = imageDocumentCoordinator.image
    val currentImagePath = imageDocumentCoordinator.currentImagePath
    val hasImage = imageDocumentCoordinator.hasImage

    override val info = imageDocumentCoordinator.info

    val zoom = markupSession.zoom
    val lines = markupSession.elements
    val selectedLineId = markupSession.selectedElementId
    val activeTool = markupSession.activeTool

    /**
     * The toolbar toggles this, setReferenceImage switches it on, and clearImage switches it off.
     */
    val sideBySideEnabled = MutableStateFlow(false)
    val originalImage = imageDocumentCoordinator.originalImage
    val comparisonReference = imageDocumentCoordinator.comparisonReference

    val canUndo = markupSession.canUndo
    val canRedo = markupSession.canRedo

    override val deviceInfo: List<LabeledValue> = captureCoordinator.deviceInfo

    override val jiraPanelState = jiraCoordinator.state

    val spec = imageDocumentCoordinator.spec
    val paintColor: StateFlow<Color> = markupSession.color

    /**
     * Initializers run in declaration order, so this block runs before onClick and items exist. It
     * only starts the MCP publisher and clears its state, so MCP begins with no document.
     */
    init {
        mcpStatePublisher.start(viewModelScope)
        queueMcpStateClear()
        videoImportCoordinator?.start(viewModelScope)
    }

    /**
     * Maps toolbar item names to actions; any name not listed is ignored.
     */
    val onClick: (String) -> Unit = { name ->
        when (name) {
            "color_picker" -> mainUiCoordinator.launchIo(viewModelScope) {
                // A null result means the picker was dismissed, so the color is left unchanged.
                mainUiCoordinator.pickColor(paintColor.value)?.let { markupSession.setColor(it) }
            }

            "delete" -> deleteSelectedLine()
            "copy_file_path" -> copyImageFilePath()
            "free_hand", "rule", "arrow" -> markupSession.selectTool(name)
            "open_folder" -> openWorkspaceFolder()
            "copy" -> copyImageToClipboard()
            "open" -> openImage()
            "redo" -> performRedo()
            "save" -> saveImage()
            "undo" -> performUndo()
            "paste" -> pasteImage()
            "share" -> shareImage()
            "theme" -> mainUiCoordinator.toggleTheme()
            "side_by_side" -> sideBySideEnabled.value = !sideBySideEnabled.value
            "capture" -> captureImage()
            "open_video" -> {
                // Without an import coordinator or a supported video reader the button has no
                // effect, and any existing error stays.
                if (videoImportCoordinator != null && VideoFileReader.supported) {
                    captureError.value = null
                    videoVisible.value = true
                }
            }

            "record_android" -> toggleAndroidRecording()
            "save_document" -> saveDocument()
            "capture_desktop" -> captureDesktopRegion()
        }
    }

    /**
     * This is a Compose snapshot list, so the UI recomposes when updateToolbar clears and refills
     * it.
     */
    override val items: MutableList<ToolbarItem> = mutableStateListOf()

    /**
     * This block must follow onClick and items. The collectors launched here can call
     * updateToolbar at once, and it reads both of them.
     */
    init {
        captureCoordinator.start(viewModelScope)
        imageDocumentCoordinator.start(viewModelScope)

        // Every change to any of these flows rebuilds the whole toolbar. StateFlows emit their
        // current value when collection starts, so the first build happens without an explicit
        // call.
        observeToolbarState(selectedLineId)
        observeToolbarState(activeTool)
        observeToolbarState(canUndo)
        observeToolbarState(canRedo)
        observeToolbarState(hasImage)
        observeToolbarState(sideBySideEnabled)
        observeToolbarState(videoVisible)
        // Mapping to the phase and dropping repeats means only phase changes rebuild the toolbar,
        // not every other recording state update.
        androidRecordingCoordinator?.let { recorder ->
            observeToolbarState(recorder.state.map { it.phase }.distinctUntilChanged())
        }

        // A changed comparison reference republishes MCP state under the default source.
        viewModelScope.launch {
            comparisonReference.collect {
                queueMcpStatePublish()
            }
        }
    }

    // region Capture

    fun selectDevice(device: IDevice) {
        // An error from the previous device is dropped when the selection changes.
        captureError.value = null
        captureCoordinator.selectDevice(device)
    }

    fun captureImage() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                captureError.value = null
                val captured = captureCoordinator.captureAndroid()
                applyCapturedImage(captured = captured)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                ex.printStackTrace()
                // The fixed message is used only when the exception carries none.
                captureError.value = ex.message ?: "Не удалось захватить скриншот через ADB."
            }
        }
    }

    fun captureDesktopRegion() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                captureError.value = null
                val captured = captureCoordinator.captureDesktop()
                applyCapturedImage(captured = captured)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                ex.printStackTrace()
                captureError.value = ex.message ?: "Не удалось захватить область экрана."
            }
        }
    }

    /**
     * Shared tail of both capture paths. It applies the image, drops old markup, hides the video
     * view, shows any warning, publishes MCP state and rebuilds the toolbar.
     */
    private suspend fun applyCapturedImage(captured: CapturedImage) {
        val change = imageDocumentCoordinator.applyCaptured(captured)
        resetMarkupState()
        // closeVideo changes UI-facing state, so it runs on the main dispatcher rather than the
        // context launchIo provides.
        withContext(Dispatchers.Main.immediate) { closeVideo() }
        // The change's warning replaces the error cleared earlier; a null warning leaves no error.
        captureError.value = change.warning
        queueMcpStatePublish(change.source)
        updateToolbar()
    }

    fun clearCaptureError() {
        captureError.value = null
    }

    private fun openWorkspaceFolder() {
        mainUiCoordinator.launchIo(viewModelScope) {
            imageDocumentCoordinator.openWorkspaceFolder()
        }
    }

    // endregion

    // region Android Recording

    private fun toggleAndroidRecording() {
        // Preparing or Recording stops the recording. Finishing or SaveFailed ignores the press.
        // Any other phase goes on to start a new recording.
        val coordinator = androidRecordingCoordinator ?: return
        if (!VideoFileReader.supported) return
        when (coordinator.state.value.phase) {
            RecordingPhase.Preparing, RecordingPhase.Recording -> {
                coordinator.stop()
                return
            }

            RecordingPhase.Finishing, RecordingPhase.SaveFailed -> return

            else -> Unit
        }

        val device = selectedDevice.value
        val adb = adbStatus.value
        val adbPath = adb.resolvedPath
        // Starting requires a selected device, ADB available with a resolved path, and the same
        // serial listed as ONLINE. For example, a device that was selected and then went offline
        // fails the last test and gets the error below.
        val deviceConnected = device != null &&
            adb.isAvailable &&
            adbPath != null &&
            devices.value.any { it.serialNumber == device.serialNumber && it.state == IDevice.DeviceState.ONLINE }
        if (!deviceConnected) {
            captureError.value = "Выберите подключённый Android и разрешите USB debugging перед записью."
            return
        }
        // start reports success as a Boolean; only on true is the error cleared, and on false any
        // earlier error is kept.
        if (coordinator.start(
                adbPath,
                device.serialNumber,
                device.name ?: "Android",
            )
        ) {
            captureError.value = null
        }
    }

    /**
     * Opens a recorded asset in the import coordinator and shows the video view; it does nothing
     * without that coordinator.
     */
    fun openRecordedVideo(asset: VideoAsset) {
        val coordinator = videoImportCoordinator ?: return
        captureError.value = null
        coordinator.openAsset(asset)
        videoVisible.value = true
    }

    // endregion

    // region Video Document

    fun closeVideo() {
        // During a handoff the video view stays open. handoffVideoFrame hides it itself once the
        // new frame is open.
        if (videoVisible.value && !videoHandoffInProgress.value) {
            videoImportCoordinator?.pause()
            captureError.value = null
            videoVisible.value = false
        }
    }

    /**
     * Playback is paused even if the request is then dropped because a handoff is already running.
     */
    fun requestVideoFrame(file: File) {
        videoImportCoordinator?.pause()
        if (videoHandoffInProgress.value) return
        // If the frame comes from the same video as the open document, only the video view is
        // hidden and nothing is reopened.
        val origin = VideoFrameFiles.origin(file)
        if (origin != null && imageDocumentCoordinator.currentSnapshot()?.videoOrigin == origin) {
            // The frame already belongs to the open document
            videoVisible.value = false
            return
        }
        // With unsaved changes the frame is parked for the UI to ask the user. Otherwise it opens
        // at once without saving.
        if (imageDocumentCoordinator.currentSnapshot()?.hasPendingChanges == true) {
            captureError.value = null
            pendingVideoFrame.value = file
        } else {
            handoffVideoFrame(file, false)
        }
    }

    /**
     * A null saveCurrent cancels and drops the parked frame. true saves the current document
     * first, and false discards it.
     */
    fun resolveVideoFrame(saveCurrent: Boolean?) {
        if (videoHandoffInProgress.value) return
        val file = pendingVideoFrame.value ?: return
        if (saveCurrent == null) {
            pendingVideoFrame.value = null
            return
        }
        handoffVideoFrame(file, saveCurrent)
    }

    private fun handoffVideoFrame(file: File, saveCurrent: Boolean) {
        // The atomic compare-and-set lets only one handoff start. A second call while one runs
        // returns without doing anything.
        if (!videoHandoffInProgress.compareAndSet(false, true)) return
        // Both snapshots are taken before launching, so the saved document matches the state the
        // user decided on.
        val original = imageDocumentCoordinator.currentSnapshot()
        val originalMarkup = markupSession.snapshot()
        viewModelScope.launch {
            try {
                if (saveCurrent && original != null) {
                    // Dismissing the destination picker aborts the handoff. pendingVideoFrame is
                    // left set, so the question can be answered again.
                    val destination = mainUiCoordinator.pickDocumentDestination() ?: return@launch
                    mainUiCoordinator.runIo {
                        imageDocumentCoordinator.saveDocument(destination, original, originalMarkup)
                    }
                }
                val change = mainUiCoordinator.runIo { imageDocumentCoordinator.openFile(file) }
                // Markup stored with the opened file is restored; a file without markup starts
                // with an empty session.
                change.markup?.let(markupSession::restore) ?: resetMarkupState()
                pendingVideoFrame.value = null
                videoVisible.value = false
                queueMcpStatePublish(change.source)
                updateToolbar()
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                ex.printStackTrace()
                captureError.value = ex.message
            } finally {
                // The flag is reset after success, failure, an early return or cancellation alike.
                videoHandoffInProgress.value = false
            }
        }
    }

    // endregion

    // region Image File

    fun openImage() {
        mainUiCoordinator.launchIo(viewModelScope) {
            // A dismissed picker returns null and nothing is opened.
            mainUiCoordinator.pickImage()?.let(::openFile)
        }
    }

    fun pasteImage() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                captureError.value = null
                val change = imageDocumentCoordinator.pasteImage()
                resetMarkupState()
                withContext(Dispatchers.Main.immediate) { closeVideo() }
                captureError.value = change.warning
                queueMcpStatePublish(change.source)
                updateToolbar()
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                captureError.value = ex.message ?: "Не удалось вставить изображение из буфера."
            }
        }
    }

    fun openFile(selectedFile: File) {
        // Frames extracted from a video go through the video frame path, so unsaved-change
        // handling and the same-origin check apply to them too.
        if (VideoFrameFiles.extractedOrigin(selectedFile) != null) {
            requestVideoFrame(selectedFile)
            return
        }
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                captureError.value = null
                val change = imageDocumentCoordinator.openFile(selectedFile)
                change.markup?.let(markupSession::restore) ?: resetMarkupState()
                withContext(Dispatchers.Main.immediate) { closeVideo() }
                queueMcpStatePublish(change.source)
                updateToolbar()
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                ex.printStackTrace()
                captureError.value = ex.message ?: "Не удалось открыть изображение."
            }
        }
    }

    /**
     * Call this before installing an update. It throws IllegalStateException from check when busy,
     * pauses video and writes a recovery copy of the document with its markup. The returned
     * function later tells whether installing is still consistent with that copy.
     */
    suspend fun prepareForUpdate(): () -> Boolean {
        // Nothing may be recording, saving or handing off a video frame
        fun idle(): Boolean {
            // Recording counts as busy when state exists and is not fully settled. For example,
            // active=false, recoveryFile=null and a non-SaveFailed phase gives true, so busy is
            // false. active=true gives false, so busy is true. A missing coordinator gives null,
            // which is not false.
            val recordingBusy = androidRecordingCoordinator?.state?.value?.let {
                !it.active && it.recoveryFile == null && it.phase != RecordingPhase.SaveFailed
            } == false
            return !recordingBusy &&
                !mainUiCoordinator.busy &&
                !videoHandoffInProgress.value &&
                videoImportCoordinator?.state?.value?.busy != true
        }

        check(idle()) { "Завершите запись и сохранение видео перед установкой обновления." }
        videoImportCoordinator?.pause()
        val snapshot = imageDocumentCoordinator.currentSnapshot()
        val markup = markupSession.snapshot()
        if (snapshot != null) {
            // A recovery copy is written only when a document is open.
            mainUiCoordinator.runIo { imageDocumentCoordinator.saveUpdateRecovery(snapshot, markup) }
        }
        // This is true only while everything is still idle and both the document and the markup
        // snapshots equal the ones written to recovery.
        return {
            idle() &&
                imageDocumentCoordinator.currentSnapshot() == snapshot &&
                markupSession.snapshot() == markup
        }
    }

    fun saveDocument() {
        // The snapshots are taken before launching. With no document, nothing is saved and no
        // picker is shown.
        val document = imageDocumentCoordinator.currentSnapshot() ?: return
        val markup = markupSession.snapshot()
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                // A dismissed picker returns without touching the current error.
                val destination = mainUiCoordinator.pickDocumentDestination() ?: return@launchIo
                imageDocumentCoordinator.saveDocument(destination, document, markup)
                captureError.value = null
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                captureError.value =
                    "Не удалось сохранить документ. Проверьте место на диске и права доступа. ${ex.message.orEmpty()}"
            }
        }
    }

    fun saveImage() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                // The current markup lines and paint color are passed so the saved image reflects
                // the drawing.
                imageDocumentCoordinator.save(lines.value, paintColor.value)
                captureError.value = null
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                captureError.value =
                    "Не удалось сохранить изображение. Проверьте место на диске и права доступа. ${ex.message.orEmpty()}"
            }
        }
    }

    // endregion

    // region Image State

    override fun setDensity(density: Float) {
        mainUiCoordinator.launchIo(viewModelScope) {
            imageDocumentCoordinator.setDensity(density)
            // The density change is published to MCP only after the coordinator has applied it.
            queueMcpStatePublish("density_update")
        }
    }

    override fun copy(list: List<LabeledValue>) {
        mainUiCoordinator.launchIo(viewModelScope) {
            imageDocumentCoordinator.copyInfo(list)
        }
    }

    override fun updateJiraField(field: JiraField, value: String) {
        jiraCoordinator.updateField(field, value)
    }

    override fun pickJiraAttachments() {
        // Jira picking and issue calls are suspending, so they are launched on viewModelScope;
        // field edits and clearing run directly.
        viewModelScope.launch { jiraCoordinator.pickAttachments() }
    }

    override fun clearJiraAttachments() {
        jiraCoordinator.clearAttachments()
    }

    override fun createJiraIssueWithAttachments() {
        viewModelScope.launch { jiraCoordinator.createIssueWithAttachments() }
    }

    override fun attachToExistingIssue() {
        viewModelScope.launch { jiraCoordinator.attachToExistingIssue() }
    }

    /**
     * Unlike the other actions, this clears MCP state instead of publishing a snapshot, and it
     * also turns off side-by-side view.
     */
    fun clearImage() {
        imageDocumentCoordinator.clear()
        sideBySideEnabled.value = false
        resetMarkupState()
        queueMcpStateClear()
        updateToolbar()
    }

    private fun copyImageToClipboard() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                imageDocumentCoordinator.copyImage(lines.value, paintColor.value)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                captureError.value = "Не удалось скопировать изображение. ${ex.message.orEmpty()}"
            }
        }
    }

    private fun shareImage() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                imageDocumentCoordinator.share(lines.value, paintColor.value)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                captureError.value = "Не удалось поделиться изображением. ${ex.message.orEmpty()}"
            }
        }
    }

    private fun copyImageFilePath() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                imageDocumentCoordinator.copyImagePath(lines.value, paintColor.value)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                captureError.value = "Не удалось скопировать путь к файлу. ${ex.message.orEmpty()}"
            }
        }
    }

    internal fun markImageDirty() {
        imageDocumentCoordinator.markDirty()
    }

    /**
     * Every publish sends the current document and markup snapshots; the source string only labels
     * what triggered it.
     */
    internal fun queueMcpStatePublish(source: String = "current") {
        mcpStatePublisher.publish(imageDocumentCoordinator.currentSnapshot(), markupSession.snapshot(), source)
    }

    private fun queueMcpStateClear() {
        mcpStatePublisher.clear()
    }

    // endregion

    // region Markup

    private fun deleteSelectedLine() = commitMarkupChange(markupSession.deleteSelected(), "markup_delete")

    private fun performUndo() = commitMarkupChange(markupSession.undo(), "markup_undo")

    private fun performRedo() = commitMarkupChange(markupSession.redo(), "markup_redo")

    fun addMarkupElement(element: MarkupElement) = commitMarkupChange(markupSession.add(element), "markup_add")

    fun updateMarkupElement(element: MarkupElement) {
        // Live updates are not committed. finishMarkupElementUpdate must follow a series of them
        // to mark the image dirty and publish.
        markupSession.updateLive(element)
    }

    fun finishMarkupElementUpdate() = commitMarkupChange(markupSession.finishLiveUpdate(), "markup_update")

    fun selectMarkupElement(elementId: String?) {
        markupSession.selectElement(elementId)
    }

    fun setZoom(zoom: Float) {
        markupSession.setZoom(zoom)
    }

    override fun zoomIn() {
        markupSession.zoomIn()
    }

    override fun zoomOut() {
        markupSession.zoomOut()
    }

    /**
     * The session's Boolean decides everything. For example, undo with empty history returns
     * false, so the image is not marked dirty and nothing is published.
     */
    private fun commitMarkupChange(changed: Boolean, source: String) {
        if (!changed) return
        markImageDirty()
        queueMcpStatePublish(source)
    }

    internal fun resetMarkupState() {
        markupSession.reset()
    }

    // endregion

    // region Reference Comparison

    fun setReferenceImage(filePath: String?) {
        // Side-by-side is switched on only when a reference path is given and an image exists. A
        // null path leaves the flag unchanged while the reference is cleared.
        if (filePath != null && hasImage.value) {
            sideBySideEnabled.value = true
        }
        mainUiCoordinator.launchIo(viewModelScope) {
            imageDocumentCoordinator.setReferenceImage(filePath)
        }
    }

    fun chooseReference() {
        if (!hasImage.value) return
        // compareAndSet makes a second request return immediately while an import runs; the
        // finally block releases the guard.
        if (!referenceImportInProgress.compareAndSet(false, true)) return

        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                mainUiCoordinator.pickReferenceImage()?.let { file ->
                    imageDocumentCoordinator.importReferenceImage(file)
                    captureError.value = null
                }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                captureError.value = "Не удалось выбрать референс. ${ex.message.orEmpty()}"
            } finally {
                referenceImportInProgress.value = false
            }
        }
    }

    // endregion

    // region Toolbar Projection

    // Rebuilds from I/O and main threads take turns, so two never interleave their clear and add.
    @Synchronized
    internal fun updateToolbar() {
        // While the video view is visible or a recording is active, the image, undo and redo
        // entries are disabled.
        val editingImage = !videoVisible.value && androidRecordingCoordinator?.state?.value?.active != true
        items.clear()
        items.addAll(
            MainToolbarProjection.create(
                MainToolbarSnapshot(
                    editingImage && hasImage.value,
                    editingImage && canUndo.value,
                    editingImage && canRedo.value,
                    activeTool.value,
                    selectedLineId.value,
                    sideBySideEnabled.value,
                    androidRecordingCoordinator?.state?.value?.phase?.let {
                        // Without video reader support the recording phase is hidden by passing
                        // null.
                        if (VideoFileReader.supported) it else null
                    },
                ),
                onClick,
            )
        )
    }

    /**
     * Each observed flow gets its own collector on viewModelScope, so the collectors stop when the
     * view model is cleared.
     */
    private fun observeToolbarState(flow: Flow<*>) {
        viewModelScope.launch { flow.collect { updateToolbar() } }
    }

    // endregion

}
