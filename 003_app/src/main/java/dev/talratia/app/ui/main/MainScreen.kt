/*
 * Builds the main editing window: a top bar with the toolbar, a paint colour swatch, the device
 * picker and settings, then a row with the workspace, the editor area, a zoom column and an info
 * column. Nearly all state comes from MainViewModel as StateFlows collected during composition,
 * and user actions go back to it through method references or small wrapper objects. The screen
 * itself holds only the measuring line's two endpoints, the canvas scale and two dialog flags. The
 * editor reports its line and scale upward, and InfoPanel turns them into a length in the image's
 * dp. InfoPanel and ZoomPanel see the view model only through the InfoState and ZoomState
 * interfaces, which MainViewModel must implement for these calls to compile.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.TextButton
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import dev.talratia.app.BuildConfig
import dev.talratia.app.ui.devices.LiveDevicesPanel
import dev.talratia.app.update.UpdateRestartGate
import dev.talratia.app.video.AndroidRecordingPreviewView
import dev.talratia.app.video.AndroidRecordingStatus
import dev.talratia.app.video.RecordingPhase
import dev.talratia.app.video.VideoEditor
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.talratia.uikit.LabeledValueList
import dev.talratia.uikit.MacTheme
import dev.talratia.uikit.Toolbar
import dev.talratia.uikit.format
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun MainScreen(
    onSettings: () -> Unit,
    showBannerAd: Boolean,
    updateGate: UpdateRestartGate?,
    viewModel: MainViewModel = koinViewModel(),
) {
    // The update gate asks this screen to save a recovery copy before an install.
    DisposableEffect(updateGate, viewModel) {
        // The effect reruns whenever updateGate or viewModel changes, so the checkpoint always
        // points at the current view model; with a null gate nothing is registered.
        updateGate?.checkpoint = PrepareForUpdateRef(viewModel)
        // A DisposableEffect block must end with its dispose result, so this object is what runs
        // when the keys change or the screen leaves composition.
        MainScreenUpdateGateDisposable(updateGate)
    }
    // showBannerAd is true while this screen is the one on display; shortcuts and the video view
    // follow it.
    val focusRequester = remember { FocusRequester() }
    // This runs after composition, so the focusRequester modifier below is already attached when
    // focus is requested. Each time showBannerAd turns true, the focusable surface takes focus
    // back and keyboard shortcuts reach it again.
    LaunchedEffect(showBannerAd) { if (showBannerAd) focusRequester.requestFocus() }
    var showShortcutHelp by remember { mutableStateOf(false) }
    // The scope is tied to this composition, so the colour picker launched from it is cancelled
    // when the screen leaves.
    val scope = rememberCoroutineScope()

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable()
            .mainShortcutHandler { action ->
                if (action == MainShortcuts.HELP) {
                    // Help is handled here because the dialog flag lives in this composable.
                    // Returning true reports the key as handled.
                    showShortcutHelp = true
                    true
                } else {
                    // Every other action goes to MainShortcuts together with the toolbar items,
                    // and its result decides whether the key counts as handled.
                    MainShortcuts.dispatch(action, viewModel.items)
                }
            },
        color = MaterialTheme.colors.background
    ) {
        // The endpoints of the line the editor is drawing, kept at this level so InfoPanel can
        // measure it. Both stay null until the editor first calls onLineChanged.
        var startPoint by remember { mutableStateOf<Offset?>(null) }
        var currentPoint by remember { mutableStateOf<Offset?>(null) }
        // 0f means no scale has been reported yet. InfoPanel shows no length until onScaleChanged
        // supplies a positive value.
        var scale by remember { mutableStateOf(0f) }

        Column(modifier = Modifier.fillMaxSize()) {
            // The settings button, the device picker and the colour swatch take their natural
            // width; weight(1f) gives the toolbar whatever width is left.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The toolbar scrolls sideways when the window is too narrow for all its buttons.
                Box(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
                    Toolbar(items = viewModel.items)
                }
                // Collected again inside the Layout content below. This copy only drives the
                // swatch's fill.
                val paintColor by viewModel.paintColor.collectAsState()
                // The swatch is a filled circle in the current paint colour with a thin outline,
                // so it stays visible against a background of the same colour.
                IconButton(onClick = { scope.launch { PaintColorPicker(viewModel).pick() } }) {
                    Box(
                        Modifier.size(20.dp)
                            .background(Color(paintColor.rgb), CircleShape)
                            .border(1.dp, MaterialTheme.colors.onSurface, CircleShape)
                    )
                }
                DevicePicker(viewModel)
                IconButton(onClick = onSettings) {
                    Icon(Icons.Default.Settings, contentDescription = "Настройки")
                }
            }

            val captureError by viewModel.captureError.collectAsState()
            // The error row stays until OK is pressed, which clears captureError through the
            // wrapper object.
            captureError?.let { message ->
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(message, color = MaterialTheme.colors.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = ClearCaptureErrorRef(viewModel)) { Text("OK") }
                }
            }

            val recorder = viewModel.androidRecordingCoordinator
            // The recording flow is only collected when a recording coordinator exists, so
            // recording is null on setups without one.
            val recording = recorder?.state?.collectAsState()?.value
            // The status row needs both the coordinator for its retry and leave actions and a
            // current state to show.
            if (recorder != null && recording != null) {
                AndroidRecordingStatus(
                    state = recording,
                    onOpen = OpenRecordedVideoRef(viewModel),
                    onRetrySave = RetrySaveRef(recorder),
                    onLeaveRecoveryFile = LeaveRecoveryFileRef(recorder),
                )
            }

            // When the flag is off the device and ADB flows are not collected here at all.
            if (BuildConfig.FeatureFlags.LIVE_DEVICES) {
                val devices by viewModel.devices.collectAsState()
                val adbStatus by viewModel.adbStatus.collectAsState()
                LiveDevicesPanel(devices, adbStatus.resolvedPath)
            }

            // Collected once and shared by both editor branches below, so the side-by-side view
            // and the single editor always get the same values.
            val zoom by viewModel.zoom.collectAsState()
            val lines by viewModel.lines.collectAsState()
            val activeTool by viewModel.activeTool.collectAsState()
            val selectedId by viewModel.selectedLineId.collectAsState()

            Row(modifier = Modifier.fillMaxSize()) {
                Workspace(viewModel)
                val imageSpec by viewModel.spec.collectAsState()
                val videoVisible by viewModel.videoVisible.collectAsState()
                // showRecording needs an active recording, and showVideo needs the video view to
                // be visible and a video coordinator to exist. Together they decide whether the
                // Layout gets a second child.
                val showRecording = recording?.active == true
                val showVideo = videoVisible && viewModel.videoImportCoordinator != null
                // The editor branch is always emitted first, and the recording preview or video
                // editor after it. The measure policy gets the same two flags that choose that
                // second child, so the flags and the content must stay in step.
                Layout(
                    content = {
                        val source by viewModel.editorSource.collectAsState()
                        val imageEdgeMap by viewModel.imageEdgeMap.collectAsState(null)
                        val reference by viewModel.comparisonReference.collectAsState()
                        val sideBySide by viewModel.sideBySideEnabled.collectAsState()
                        val paintColor by viewModel.paintColor.collectAsState()
                        val referenceImport by viewModel.referenceImportInProgress.collectAsState()
                        val current = source
                        val pinned = reference
                        when {
                            // A delegated property cannot be smart-cast, so source and reference
                            // are copied into local vals above before the null checks. With no
                            // source, only the instruction is shown.
                            current == null -> Instruction()
                            // The side-by-side view needs both the mode and a pinned reference.
                            // With sideBySide true and no reference, control falls to the else
                            // branch, which shows the reference chooser above a normal editor.
                            sideBySide && pinned != null -> SideBySideView(
                                reference = pinned,
                                currentPainter = current.painter,
                                zoom = zoom,
                                color = paintColor,
                                elements = lines,
                                selectedLineId = selectedId,
                                activeTool = activeTool,
                                imageDensity = imageSpec.density,
                                imageEdgeMap = imageEdgeMap,
                                sourceImage = current.image,
                                onAutoZoom = viewModel::setZoom,
                                onScaleChanged = { scale = it },
                                onLineChanged = { start, end ->
                                    startPoint = start
                                    currentPoint = end
                                },
                                onElementAdded = viewModel::addMarkupElement,
                                onElementSelected = viewModel::selectMarkupElement,
                                onElementUpdated = viewModel::updateMarkupElement,
                                onElementUpdateFinished = viewModel::finishMarkupElementUpdate,
                                onClearPinnedReference = { viewModel.setReferenceImage(null) },
                                onChooseReference = viewModel::chooseReference,
                                referenceImportInProgress = referenceImport,
                            )
                            else -> Column {
                                // The mode is on but nothing is pinned yet, so a button to choose
                                // a reference is shown above the editor.
                                if (sideBySide) {
                                    // The button is disabled while a reference import is running,
                                    // so a second import cannot start on top of it.
                                    TextButton(onClick = viewModel::chooseReference, enabled = !referenceImport) {
                                        ChooseReferenceLabel(referenceImport)
                                    }
                                }
                                // Callbacks match the side-by-side branch, so drawing, selecting
                                // and editing markup behave the same in both modes.
                                Editor(
                                    painter = current.painter,
                                    zoom = zoom,
                                    color = paintColor,
                                    modifier = Modifier.fillMaxSize(),
                                    elements = lines,
                                    selectedLineId = selectedId,
                                    activeTool = activeTool,
                                    imageDensity = imageSpec.density,
                                    imageEdgeMap = imageEdgeMap,
                                    sourceImage = current.image,
                                    onAutoZoom = viewModel::setZoom,
                                    onScaleChanged = { scale = it },
                                    onLineChanged = { start, end ->
                                        startPoint = start
                                        currentPoint = end
                                    },
                                    onElementAdded = viewModel::addMarkupElement,
                                    onElementSelected = viewModel::selectMarkupElement,
                                    onElementUpdated = viewModel::updateMarkupElement,
                                    onElementUpdateFinished = viewModel::finishMarkupElementUpdate,
                                )
                            }
                        }
                        if (showRecording && recorder != null) {
                            // The recording preview wins over the video editor. recording is
                            // non-null here because showRecording is only true for an active
                            // recording. The second argument tells the preview whether the
                            // recording is in its Finishing phase.
                            val preview by recorder.preview.collectAsState()
                            AndroidRecordingPreviewView(preview, recording.phase == RecordingPhase.Finishing)
                        } else if (showVideo) {
                            // The handoff flag is collected only while the video editor is shown
                            // and is passed down as handoffBusy.
                            val handoffBusy by viewModel.videoHandoffInProgress.collectAsState()
                            // showVideo has already required the coordinator to be non-null.
                            // active is true only while this screen is the one on display and the
                            // video view is visible.
                            VideoEditor(
                                coordinator = viewModel.videoImportCoordinator!!,
                                active = showBannerAd && videoVisible,
                                onDismiss = CloseVideoRef(viewModel),
                                onEdit = RequestVideoFrameRef(viewModel),
                                handoffBusy = handoffBusy,
                                latestRecordingId = recording?.asset?.id,
                            )
                        }
                    },
                    measurePolicy = RecordingVideoMeasurePolicy(showRecording, showVideo),
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )

                // Both side panels take their own width after the weighted Layout. ZoomPanel reads
                // the same zoom value the editor uses.
                ZoomPanel(zoom = zoom, viewModel = viewModel)

                // scale and the endpoints come from the editor callbacks above. InfoPanel shows no
                // length until all three are set.
                InfoPanel(
                    imageSpec = imageSpec,
                    viewModel = viewModel,
                    startPoint = startPoint,
                    currentPoint = currentPoint,
                    scale = scale,
                )
            }
        }

        // A frame from the video waits here while the open image has unsaved changes.
        val pendingFrame by viewModel.pendingVideoFrame.collectAsState()
        // The dismiss request resolves the frame with null, the confirm button with true and the
        // other button with false, so there are three outcomes in all.
        if (pendingFrame != null) {
            AlertDialog(
                onDismissRequest = { viewModel.resolveVideoFrame(null) },
                title = { Text("Открыть кадр в редакторе?") },
                text = { Text("В текущем изображении есть несохранённые изменения.") },
                confirmButton = {
                    TextButton(onClick = { viewModel.resolveVideoFrame(true) }) { Text("Сохранить документ…") }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.resolveVideoFrame(false) }) { Text("Не сохранять") }
                },
            )
        }
        // The flag is set by the help shortcut and cleared only by the dialog's own dismiss.
        if (showShortcutHelp) {
            ShortcutHelpDialog(onDismiss = { showShortcutHelp = false })
        }
    }
}

@Composable
private fun DevicePicker(viewModel: MainViewModel) {
    // When ADB is available, the picker shows the selected device's name, or a fallback label when
    // nothing is selected. Opening it lists every device by name and serial.
    val devices by viewModel.devices.collectAsState()
    val selected by viewModel.selectedDevice.collectAsState()
    val adbStatus by viewModel.adbStatus.collectAsState()
    // remember is called before the early return below, so the order of remembered values stays
    // the same when ADB availability changes.
    var expanded by remember { mutableStateOf(false) }
    // While ADB is unavailable, only its message, or a default text, is shown in place of the
    // picker.
    if (!adbStatus.isAvailable) {
        Text(adbStatus.message ?: "ADB недоступен", color = MaterialTheme.colors.error, style = MaterialTheme.typography.caption, modifier = Modifier.widthIn(max = 240.dp))
        return
    }
    Box {
        // The button cannot open an empty menu, because it is disabled while the device list is
        // empty.
        TextButton(onClick = { expanded = true }, enabled = devices.isNotEmpty()) {
            Text(selected?.name ?: "Нет устройств", maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 200.dp))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            devices.forEach { device ->
                DropdownMenuItem(onClick = {
                    viewModel.selectDevice(device)
                    expanded = false
                }) {
                    // The serial is shown next to the name so devices with the same name can be
                    // told apart.
                    Text("${device.name} (${device.serialNumber})")
                }
            }
        }
    }
}

/**
 * A fixed 300 dp scrolling column with the density editor, the image spec list, optional device
 * info, the measured length and the issue panel, in that order.
 */
@Composable
fun InfoPanel(
    imageSpec: ImageSpec,
    viewModel: InfoState,
    startPoint: Offset?,
    currentPoint: Offset?,
    scale: Float,
) {
    Column(
        modifier = Modifier
            .width(300.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colors.surface)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // remember has no key, so this text is set from the density only once. The LaunchedEffect
        // below resets it whenever the density changes, replacing any text the user has not
        // applied yet.
        var factorText by remember { mutableStateOf(imageSpec.density.toString()) }

        LaunchedEffect(imageSpec.density) {
            factorText = imageSpec.density.toString()
        }

        val coroutineScope = rememberCoroutineScope()

        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = factorText,
                onValueChange = { factorText = it },
                label = { Text("Density scale", color = MaterialTheme.colors.onSurface) },
                singleLine = true,
                shape = RoundedCornerShape(20.dp),
                modifier = Modifier.weight(1f).height(52.dp),
            )
            Spacer(Modifier.width(8.dp))
            // A comma is read as a decimal point, so "2,75" becomes 2.75. Text that fails to
            // parse, and values of zero or below, are dropped with no message.
            Button(onClick = {
                val value = factorText.replace(',', '.').toFloatOrNull()
                if (value != null && value > 0f) viewModel.setDensity(value)
            }) {
                Text("Set")
            }
        }
        Spacer(Modifier.height(12.dp))

        val info by viewModel.info.collectAsState()
        Box {
            SelectionContainer {
                LabeledValueList(info, Modifier)
            }
            // Each copy section has its own snackbar host inside its own Box, so the confirmation
            // appears over the section that was copied.
            val hostState = remember { SnackbarHostState() }
            IconButton(
                onClick = {
                    viewModel.copy(info)
                    coroutineScope.launch {
                        hostState.showSnackbar("Image spec copied to clipboard")
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter)
            ) {
                Icon(
                    imageVector = Icons.Default.ContentCopy,
                    contentDescription = "Copy",
                    tint = MaterialTheme.colors.primary
                )
            }
            SnackbarHost(hostState)
        }

        Spacer(Modifier.height(20.dp))

        // The device section and its copy button appear only when deviceInfo is not empty.
        if (viewModel.deviceInfo.isNotEmpty()) {
            Box {
                val hostState = remember { SnackbarHostState() }
                SelectionContainer {
                    DeviceInfo(viewModel.deviceInfo)
                }
                IconButton(
                    onClick = {
                        viewModel.copy(viewModel.deviceInfo)
                        coroutineScope.launch {
                            hostState.showSnackbar("Device info copied to clipboard")
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomCenter)
                ) {
                    Icon(
                        imageVector = Icons.Default.ContentCopy,
                        contentDescription = "Copy",
                        tint = MaterialTheme.colors.primary
                    )
                }
                SnackbarHost(hostState)
            }
        }

        Spacer(Modifier.height(20.dp))

        // Screen pixels per dp, used to turn the canvas line length into screen pixels.
        val density = LocalDensity.current.density

        if (startPoint != null && currentPoint != null) {
            // For example, from (0,0) to (30,40) the distance is 50; at a screen density of 2 that
            // is 100 px. With scale 2 it becomes 50 image pixels, and with an image density of 2.5
            // it becomes 20.0 dp.
            val rawLenPx = (currentPoint - startPoint).getDistance() * density
            // Both divisors must be positive. Before the editor reports a scale, or with a zero
            // density, no length is shown at all.
            if (scale > 0f && imageSpec.density > 0f) {
                // Canvas distance -> image pixels -> dp of the image's density
                val lenPx = rawLenPx / scale
                val lenDp = lenPx / imageSpec.density
                Text(
                    text = "Length: ${"%.1f".format(lenDp)} dp",
                    color = MaterialTheme.colors.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.h5,
                )
                // toInt truncates, so 49.9 image pixels is shown as 49 px.
                val pixels = lenPx.toInt()
                Text("Pixels: $pixels px", style = MaterialTheme.typography.body2)
            }
        }

        Spacer(Modifier.height(20.dp))
        JiraPanel(viewModel)
    }
}

/** An issue from the current image with its attachments, or attachments to an existing issue. */
@Composable
private fun JiraPanel(viewModel: InfoState) {
    // Every field and button is driven from this one panel state. Edits go back through
    // updateJiraField rather than being held locally.
    val state by viewModel.jiraPanelState.collectAsState()
    // All inputs and actions are locked while the panel is disabled or a request is in flight.
    val editable = state.enabled && !state.busy
    Text("Jira", style = MaterialTheme.typography.subtitle1, fontWeight = FontWeight.Bold)
    OutlinedTextField(
        value = state.summary,
        onValueChange = { viewModel.updateJiraField(JiraField.Summary, it) },
        label = { Text("Summary") },
        enabled = editable,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = state.description,
        onValueChange = { viewModel.updateJiraField(JiraField.Description, it) },
        label = { Text("Description") },
        enabled = editable,
        modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
    )
    state.attachmentNames.forEach { Text(it, style = MaterialTheme.typography.caption) }
    Row {
        TextButton(onClick = viewModel::pickJiraAttachments, enabled = editable) { Text("Attach files") }
        // Clear also needs at least one attachment. The names listed above are the attachments
        // that will be sent.
        TextButton(onClick = viewModel::clearJiraAttachments, enabled = editable && state.attachmentNames.isNotEmpty()) {
            Text("Clear")
        }
    }
    // A new issue is created from the summary, the description and the attached files. The key
    // field below adds the files to an existing issue instead.
    Button(onClick = viewModel::createJiraIssueWithAttachments, enabled = editable) { Text("Create issue") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = state.existingIssueKey,
            onValueChange = { viewModel.updateJiraField(JiraField.ExistingIssueKey, it) },
            label = { Text("Issue key") },
            enabled = editable,
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = viewModel::attachToExistingIssue, enabled = editable) { Text("Attach") }
    }
    // isError only picks the colour, so success and failure messages share this one line.
    state.message?.let {
        Text(it, color = if (state.isError) MaterialTheme.colors.error else MaterialTheme.colors.onSurface)
    }
    // The issue URL is selectable, so it can be copied.
    state.issueUrl?.let { SelectionContainer { Text(it, color = MaterialTheme.colors.primary) } }
}

@Composable
private fun ZoomPanel(
    zoom: Float,
    viewModel: ZoomState,
) {
    // fillMaxHeight lets the controls sit at the bottom of the editor row instead of the top.
    Box(modifier = Modifier.fillMaxHeight()) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The zoom label is recomposed whenever the zoom passed in from MainScreen changes,
            // including changes made through the Editor's onAutoZoom.
            Text(
                text = format(zoom),
                modifier = Modifier.padding(8.dp),
                style = MaterialTheme.typography.body1,
                textAlign = TextAlign.Center,
            )
            // The buttons only ask the view model to change the zoom. The label updates once the
            // new value comes back through MainScreen.
            IconButton(onClick = { viewModel.zoomIn() }) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Zoom In"
                )
            }
            IconButton(onClick = { viewModel.zoomOut() }) {
                Icon(
                    imageVector = Icons.Default.Remove,
                    contentDescription = "Zoom Out"
                )
            }
        }
    }
}

@Composable
private fun ZoomPreview() {
    val zoom = 1f
    val viewModel = object : ZoomState {
        override fun zoomIn() {}
        override fun zoomOut() {}
    }
    ZoomPanel(zoom, viewModel)
}
