package dev.talratia.app.ui.main

import androidx.compose.foundation.background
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
fun MainScreen(viewModel: MainViewModel = koinViewModel()) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colors.background
    ) {
        var startPoint by remember { mutableStateOf<Offset?>(null) }
        var currentPoint by remember { mutableStateOf<Offset?>(null) }
        // 0f means no scale has been reported yet. InfoPanel shows no length until onSelectChange
        // supplies a positive value.
        var scale by remember { mutableStateOf(0f) }

        Column(modifier = Modifier.fillMaxSize()) {
            val activeTool by viewModel.activeTool.collectAsState()
            val selectedId by viewModel.selectedLineId.collectAsState()
            // The remember is keyed on the active tool and selection, so viewModel.items is
            // re-read only when one of them changes. Without the keys the toolbar would keep its
            // first item list.
            val items = remember(activeTool, selectedId) { viewModel.items }

            Toolbar(items = items)

            val devices by viewModel.state.collectAsState()
            devices.forEach { device ->
                Text(
                    text = device,
                    style = MaterialTheme.typography.body1,
                    modifier = Modifier.padding(8.dp),
                )
            }

            val zoom by viewModel.zoom.collectAsState()
            val lines by viewModel.lines.collectAsState()

            Row(modifier = Modifier.fillMaxSize()) {
                Workspace()
                val imageSpec by viewModel.spec.collectAsState()
                // The initial null shows Instruction until the image flow emits. A delegated
                // property cannot be smart-cast, which is why Editor receives image!!.
                val image by viewModel.image.collectAsState(null)
                if (image == null) {
                    Instruction()
                } else {
                    val paintColor by viewModel.paintColor.collectAsState()
                    Editor(
                        image = image!!,
                        zoom = zoom,
                        color = paintColor,
                        modifier = Modifier.weight(1f),
                        lines = lines,
                        selectedLineId = selectedId,
                        tool = activeTool,
                        pixelDensity = imageSpec.density,
                        onZoomChange = { viewModel.zoom.value = it },
                        onSelectChange = { scale = it },
                        onLine = { start, end ->
                            startPoint = start
                            currentPoint = end
                        },
                        onNewLine = { viewModel.addMarkupElement(it) },
                        onSelectedLineIdChange = { viewModel.selectedLineId.value = it },
                        onLineChange = { viewModel.updateMarkupElement(it) },
                    )
                }

                ZoomPanel(zoom = zoom, viewModel = viewModel)

                InfoPanel(
                    imageSpec = imageSpec,
                    viewModel = viewModel,
                    startPoint = startPoint,
                    currentPoint = currentPoint,
                    s = scale,
                )
            }
        }
    }
}

@Composable
fun InfoPanel(
    imageSpec: ImageSpec,
    viewModel: InfoState,
    startPoint: Offset?,
    currentPoint: Offset?,
    s: Float,
) {
    Column(
        modifier = Modifier
            .width(300.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colors.surface)
            .padding(16.dp)
    ) {
        // The field text is seeded from the current density, and the user's edits stay local until
        // Set is pressed.
        var factorText by remember { mutableStateOf(imageSpec.density.toString()) }

        // Keyed on the density value, so the field is overwritten only when the density actually
        // changes, for example after a successful Set.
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
            // A comma is accepted as a decimal separator. Text that doesn't parse, and values of
            // zero or below, are ignored, leaving the field as typed and the density unchanged.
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
            // Each copy button has its own host state, so its message appears inside its own Box.
            val hostState = remember { SnackbarHostState() }
            IconButton(
                onClick = {
                    viewModel.copy(info)
                    coroutineScope.launch {
                        // showSnackbar suspends until the message is dismissed, so it is launched
                        // in the remembered scope rather than called from the click handler.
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

        // The whole device section, including its copy button, is left out when there is no device
        // info.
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

        // Copied to locals so the null check below smart-casts both points for the distance
        // calculation.
        val start = startPoint
        val end = currentPoint

        val density = LocalDensity.current.density

        if (start != null && end != null) {
            // The distance between the two offsets is multiplied by the screen density. For
            // example, a distance of 100 at density 2 gives 200 before the canvas scale is
            // removed.
            val rawLenPx = (end - start).getDistance() * density
            val scale = s
            // Both divisors must be positive, so no length is shown while the scale is still at
            // its initial 0f. A non-positive image density also hides it.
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
                // toInt truncates toward zero, so 99.9 is shown as 99 px.
                val pixels = lenPx.toInt()
                Text("Pixels: $pixels px", style = MaterialTheme.typography.body2)
            }
        }
    }
}

@Composable
fun InfoPanelPreview() {
    Column(Modifier.fillMaxHeight()) {
        Box(Modifier.weight(1f)) {
            MacTheme(dark = true) {
                // The first preview uses the dark theme with density 0.4f and scale 1f, with no
                // line drawn.
                InfoPanel(
                    imageSpec = ImageSpec(bitmap = ImageBitmap(1, 1), density = 0.4f, handler = null),
                    viewModel = object : InfoState {
                        override val info: StateFlow<List<Pair<String, String>>> = MutableStateFlow(emptyList())
                        override val deviceInfo: List<Pair<String, String>> = emptyList()
                        override fun setDensity(value: Float) {}
                        override fun copy(list: List<Pair<String, String>>) {}
                    },
                    startPoint = null,
                    currentPoint = null,
                    s = 1f,
                )
            }
        }
        Box(Modifier.weight(1f)) {
            MacTheme(dark = false) {
                // The second preview uses the light theme with density 1.4f and scale 2f, with no
                // line drawn.
                InfoPanel(
                    imageSpec = ImageSpec(bitmap = ImageBitmap(1, 1), density = 1.4f, handler = null),
                    viewModel = object : InfoState {
                        override val info: StateFlow<List<Pair<String, String>>> = MutableStateFlow(emptyList())
                        override val deviceInfo: List<Pair<String, String>> = emptyList()
                        override fun setDensity(value: Float) {}
                        override fun copy(list: List<Pair<String, String>>) {}
                    },
                    startPoint = null,
                    currentPoint = null,
                    s = 2f,
                )
            }
        }
    }
}

@Composable
private fun ZoomPanel(
    zoom: Float,
    viewModel: ZoomState,
) {
    Box(modifier = Modifier.fillMaxHeight()) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The zoom label is recomposed whenever the zoom passed in from MainScreen changes,
            // including changes made through the Editor's onZoomChange.
            Text(
                text = format(zoom),
                modifier = Modifier.padding(8.dp),
                style = MaterialTheme.typography.body1,
                textAlign = TextAlign.Center,
            )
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
    val zoomState = 1f
    val viewModel = object : ZoomState {
        override fun zoomIn() {}
        override fun zoomOut() {}
    }
    ZoomPanel(zoomState, viewModel)
}
