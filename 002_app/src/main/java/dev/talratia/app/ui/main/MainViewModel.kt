/*
 * Presents one screen state built from the capture, image document, markup, Jira and UI
 * coordinators, mostly by passing their flows straight through. Actions that replace the image
 * share one path: clear captureError, apply the change in the document coordinator, reset markup,
 * publish MCP state tagged with the change's source, and rebuild the toolbar. Markup edits go
 * through commitMarkupChange, which marks the image dirty and publishes only when the session
 * reports a real change. Toolbar items are rebuilt in full whenever any of six observed flows
 * emits. Init starts and clears the MCP publisher before it starts the capture and document
 * coordinators.
 */
package dev.talratia.app.ui.main

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.ddmlib.IDevice
import dev.talratia.app.mcp.McpStatePublisher
import dev.talratia.uikit.LabeledValue
import dev.talratia.uikit.ToolbarItem
import dev.talratia.uikit.ToolbarState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Implements ToolbarState, InfoState and ZoomState, so toolbar, info and zoom components can bind
 * to this object directly.
 */
class MainViewModel(
    private val captureCoordinator: CaptureCoordinator,
    private val imageDocumentCoordinator: ImageDocumentCoordinator,
    internal val markupSession: MarkupSession,
    private val mcpStatePublisher: McpStatePublisher,
    private val jiraCoordinator: JiraCoordinator,
    internal val mainUiCoordinator: MainUiCoordinator,
) : ViewModel(), ToolbarState, InfoState, ZoomState {

    val devices = captureCoordinator.devices

    val adbStatus = captureCoordinator.adbStatus

    val selectedDevice = captureCoordinator.selectedDevice

    /**
     * Holds the single message shown to the user, and null means nothing to show. Capture, paste,
     * open and save failures write to it, and so do warnings carried by applied image changes.
     */
    val captureError = MutableStateFlow<String?>(null)

    val image = imageDocumentCoordinator.image

    val currentImagePath = imageDocumentCoordinator.currentImagePath

    /**
     * Kept private, but it gates toolbar content and decides whether setReferenceImage turns
     * comparison on.
     */
    private val hasImage = imageDocumentCoordinator.hasImage

    override val info = imageDocumentCoordinator.info

    val zoom = markupSession.zoom

    val lines = markupSession.elements

    val selectedLineId = markupSession.selectedElementId

    val activeTool = markupSession.activeTool

    /**
     * Owned here rather than by a coordinator: the toolbar toggles it, setReferenceImage forces it
     * on, and clearImage or a null comparison reference forces it off.
     */
    val sideBySideEnabled = MutableStateFlow(false)

    val originalImage = imageDocumentCoordinator.originalImage

    val comparisonReference = imageDocumentCoordinator.comparisonReference

    val canUndo = markupSession.canUndo

    val canRedo = markupSession.canRedo

    override val deviceInfo = captureCoordinator.deviceInfo

    override val jiraPanelState = jiraCoordinator.state

    val spec = imageDocumentCoordinator.spec

    val paintColor = markupSession.color

    /**
     * Maps toolbar item names to actions, and unknown names do nothing. The same lambda is handed
     * to every projected toolbar item, so a new button needs a matching branch here.
     */
    val onClick: (String) -> Unit = { name: String ->
        when (name) {
            "open" -> openImage()
            "capture" -> captureImage()
            "capture_desktop" -> captureDesktopRegion()
            "copy" -> copyImageToClipboard()
            "paste" -> pasteImage()
            "copy_file_path" -> copyImageFilePath()
            "color_picker" -> mainUiCoordinator.launchIo(viewModelScope) {
                try {
                    // A null pick leaves the colour untouched. setColor reports whether the colour
                    // really changed, and only then is the image marked dirty; no MCP state is
                    // published for a colour change.
                    mainUiCoordinator.pickColor(paintColor.value)
                        ?.let { picked ->
                            markupSession.setColor(picked).also { changed ->
                                if (changed) markImageDirty()
                            }
                        }
                } catch (error: Exception) {
                    // Picker failures are only printed and never reach captureError.
                    error.printStackTrace()
                }
            }
            "theme" -> mainUiCoordinator.toggleTheme()
            "side_by_side" -> sideBySideEnabled.value = !sideBySideEnabled.value
            "share" -> shareImage()
            "undo" -> performUndo()
            "redo" -> performRedo()
            "arrow", "rule", "free_hand" -> markupSession.selectTool(name)
            "delete" -> deleteSelectedLine()
            "open_folder" -> openWorkspaceFolder()
            "save" -> saveImage()
            else -> {}
        }
    }

    /**
     * Changed only inside updateToolbar, which clears it and refills it completely each time.
     */
    override val items = mutableStateListOf<ToolbarItem>()
        
    init {
        // The publisher is started, then cleared, before either coordinator starts producing
        // state.
        mcpStatePublisher.start(viewModelScope)
        queueMcpStateClear()
        captureCoordinator.start(viewModelScope)
        imageDocumentCoordinator.start(viewModelScope)
        // Each call starts its own collector that rebuilds the whole toolbar on every emission.
        // sideBySideEnabled is a MutableStateFlow, so it emits its current value at once and the
        // toolbar is filled as soon as collection starts.
        observeToolbarState(selectedLineId)
        observeToolbarState(activeTool)
        observeToolbarState(canUndo)
        observeToolbarState(canRedo)
        observeToolbarState(hasImage)
        observeToolbarState(sideBySideEnabled)
        // Side-by-side mode is switched off once the reference image is gone.
        viewModelScope.launch {
            // Only a null reference has an effect here; a new non-null reference does not switch
            // comparison back on.
            comparisonReference.collect { reference ->
                if (reference == null) {
                    sideBySideEnabled.value = false
                }
            }
        }
    }

    private fun openWorkspaceFolder() {
        mainUiCoordinator.launchIo(viewModelScope) {
            imageDocumentCoordinator.openWorkspaceFolder()
        }
    }

    private fun deleteSelectedLine() {
        commitMarkupChange(markupSession.deleteSelected(), source = "markup_delete")
    }

    private fun performUndo() {
        commitMarkupChange(markupSession.undo(), source = "markup_undo")
    }

    private fun performRedo() {
        commitMarkupChange(markupSession.redo(), source = "markup_redo")
    }

    fun addMarkupElement(element: MarkupElement) {
        commitMarkupChange(markupSession.add(element), source = "markup_add")
    }

    /**
     * Live updates during a drag are not committed, so intermediate steps neither mark the image
     * dirty nor publish state.
     */
    fun updateMarkupElement(element: MarkupElement) {
        markupSession.updateLive(element)
    }

    fun finishMarkupElementUpdate() {
        // Commits the live edit once. For example, a drag with ten updateLive calls ends in a
        // single dirty mark and a single "markup_update" publish, provided the session reports a
        // change.
        commitMarkupChange(markupSession.finishLiveUpdate(), source = "markup_update")
    }

    fun selectMarkupElement(elementId: String?) {
        markupSession.selectElement(elementId)
    }

    fun setZoom(zoom: Float) {
        markupSession.setZoom(zoom)
    }

    /**
     * Shared by delete, undo, redo, add and finished updates. A false result, such as undo with an
     * empty history, skips both the dirty mark and the publish.
     */
    private fun commitMarkupChange(changed: Boolean, source: String) {
        if (!changed) return
        markImageDirty()
        queueMcpStatePublish(source = source)
    }

    override fun zoomIn() {
        markupSession.zoomIn()
    }

    override fun zoomOut() {
        markupSession.zoomOut()
    }

    fun selectDevice(device: IDevice) {
        // Choosing another device dismisses any earlier capture error.
        captureError.value = null
        captureCoordinator.selectDevice(device)
    }

    fun clearCaptureError() {
        captureError.value = null
    }

    /**
     * The collector lives as long as viewModelScope, so calling this again for the same flow would
     * rebuild the toolbar twice per emission.
     */
    private fun observeToolbarState(flow: Flow<*>) {
        viewModelScope.launch {
            flow.collect { updateToolbar() }
        }
    }

    // Rebuilds from I/O and main threads take turns, so two never interleave their clear and add.
    @Synchronized
    internal fun updateToolbar() {
        items.clear()
        items.addAll(
            MainToolbarProjection.create(
                snapshot = MainToolbarSnapshot(
                    hasImage = hasImage.value,
                    canUndo = canUndo.value,
                    canRedo = canRedo.value,
                    activeTool = activeTool.value,
                    selectedLineId = selectedLineId.value,
                    sideBySideEnabled = sideBySideEnabled.value,
                ),
                onClick = onClick,
            )
        )
    }

    fun captureImage() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                captureError.value = null
                // CancellationException is rethrown before the general catch so that cancelling
                // the coroutine is not reported as a capture failure; the fixed fallback text is
                // used only when the exception has no message.
                val capturedImage = captureCoordinator.captureAndroid()
                applyCapturedImage(capturedImage)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error.printStackTrace()
                captureError.value = error.message ?: "Не удалось захватить скриншот через ADB."
            }
        }
    }

    fun captureDesktopRegion() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                captureError.value = null
                val capturedImage = captureCoordinator.captureDesktop()
                applyCapturedImage(capturedImage)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error.printStackTrace()
                captureError.value = error.message ?: "Не удалось захватить область экрана."
            }
        }
    }

    /**
     * Markup is reset after the document change, because old annotations belong to the previous
     * image. captureError is then set to change.warning, so a null warning leaves no error
     * showing.
     */
    private suspend fun applyCapturedImage(capturedImage: CapturedImage) {
        val change = imageDocumentCoordinator.applyCaptured(capturedImage)
        resetMarkupState()
        captureError.value = change.warning
        queueMcpStatePublish(source = change.source)
        updateToolbar()
    }

    fun openImage() {
        mainUiCoordinator.launchIo(viewModelScope) {
            mainUiCoordinator.pickImage()?.let { selectedFile ->
                openFile(selectedFile)
            }
        }
    }

    fun pasteImage() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                captureError.value = null
                // Follows the same order as applyCapturedImage, but without printing the stack
                // trace on failure.
                val change = imageDocumentCoordinator.pasteImage()
                resetMarkupState()
                captureError.value = change.warning
                queueMcpStatePublish(source = change.source)
                updateToolbar()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                captureError.value = error.message ?: "Не удалось вставить изображение из буфера."
            }
        }
    }

    fun openFile(selectedFile: File) {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                captureError.value = null
                // Unlike capture and paste, no warning is read here, so captureError stays null
                // after a successful open.
                val change = imageDocumentCoordinator.openFile(selectedFile)
                resetMarkupState()
                queueMcpStatePublish(source = change.source)
                updateToolbar()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error.printStackTrace()
                captureError.value = error.message ?: "Не удалось открыть изображение."
            }
        }
    }

    /**
     * Current markup and colour are passed so the saved output includes the annotations. A failure
     * is shown as the error.
     */
    fun saveImage() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                imageDocumentCoordinator.save(lines.value, paintColor.value)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A null exception message adds nothing, and the fixed advice text is shown alone.
                captureError.value =
                    "Не удалось сохранить изображение. Проверьте место на диске и права доступа. ${error.message.orEmpty()}"
            }
        }
    }

    /**
     * Takes the document snapshot and the markup snapshot at call time; callers without a specific
     * source publish as "current".
     */
    private fun queueMcpStatePublish(source: String = "current") {
        mcpStatePublisher.publish(
            snapshot = imageDocumentCoordinator.currentSnapshot(),
            markup = markupSession.snapshot(),
            source = source,
        )
    }

    private fun queueMcpStateClear() {
        mcpStatePublisher.clear()
    }

    override fun setDensity(density: Float) {
        mainUiCoordinator.launchIo(viewModelScope) {
            // Publishing waits until setDensity returns, so the published snapshot is taken after
            // the density call.
            imageDocumentCoordinator.setDensity(density)
            queueMcpStatePublish(source = "density_update")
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
        // Jira actions run with viewModelScope.launch directly rather than through launchIo.
        viewModelScope.launch {
            jiraCoordinator.pickAttachments()
        }
    }

    override fun clearJiraAttachments() {
        jiraCoordinator.clearAttachments()
    }

    override fun createJiraIssueWithAttachments() {
        viewModelScope.launch {
            jiraCoordinator.createIssueWithAttachments()
        }
    }

    override fun attachToExistingIssue() {
        viewModelScope.launch {
            jiraCoordinator.attachToExistingIssue()
        }
    }

    fun clearImage() {
        // Runs on the caller's thread, unlike loading and capture. It clears MCP state instead of
        // publishing an empty snapshot.
        imageDocumentCoordinator.clear()
        sideBySideEnabled.value = false
        resetMarkupState()
        queueMcpStateClear()
        updateToolbar()
    }

    private fun copyImageToClipboard() {
        mainUiCoordinator.launchIo(viewModelScope) {
            // The current markup and colour are passed so the copied image carries the
            // annotations.
            imageDocumentCoordinator.copyImage(lines.value, paintColor.value)
        }
    }

    private fun shareImage() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                // Share failures are printed only and leave captureError unchanged.
                imageDocumentCoordinator.share(lines.value, paintColor.value)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    private fun copyImageFilePath() {
        mainUiCoordinator.launchIo(viewModelScope) {
            try {
                // The markup and colour are passed along with the path request, the same as for
                // copy and share.
                imageDocumentCoordinator.copyImagePath(lines.value, paintColor.value)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    internal fun markImageDirty() {
        imageDocumentCoordinator.markDirty()
    }

    fun setReferenceImage(filePath: String?) {
        // Comparison is switched on at once, before the reference finishes loading, and only when
        // an image is already open. A null path does not switch it off here; the init collector
        // does that once comparisonReference becomes null.
        if (filePath != null && hasImage.value) {
            sideBySideEnabled.value = true
        }
        mainUiCoordinator.launchIo(viewModelScope) {
            imageDocumentCoordinator.setReferenceImage(filePath)
        }
    }

    private fun resetMarkupState() {
        // Called after every image replacement and after clearImage, so selection, undo history
        // and elements from the old image do not carry over.
        markupSession.reset()
    }
}
