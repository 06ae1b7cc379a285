/*
 * Shows a Compose panel that starts live mirroring sessions for connected Android devices and
 * draws each session as a tile with its latest frame and controls. Sessions sit in a state map
 * keyed by serial number, and each tile collects its session's state flow, turns the frame's BGRA
 * pixels into a Skia bitmap and records the frame once it has actually been drawn. That recorded
 * frame is what Freeze PNG saves on the IO dispatcher and what taps are mapped against before
 * sendTap runs. A tile must first be tapped to take focus, which enables Rotate and tap
 * forwarding.
 */
package dev.talratia.app.ui.devices

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.android.ddmlib.IDevice

import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.mirroring.FrameDecoder
import dev.talratia.mirroring.LiveDeviceSession
import dev.talratia.mirroring.LiveFrame
import dev.talratia.mirroring.LiveSession
import dev.talratia.mirroring.streamPoint
import dev.talratia.video.VideoToolboxDecoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import org.koin.compose.koinInject

/**
 * Checked against sessions.size, which also counts stopped sessions, so a slot is freed only by
 * Close or by an adbPath change.
 */
private const val MAX_LIVE_SESSIONS_PER_WINDOW = 2

@Composable
fun LiveDevicesPanel(
    devices: List<IDevice>,
    adbPath: String?,
    workspace: WorkspaceRepository = koinInject(),
    onFramePresented: (LiveFrame) -> Unit = {},
    sessionFactory: (String, String) -> LiveSession = ::nativeSession,
) {
    // Keyed by device serial number; as a snapshot map, adding or removing an entry recomposes the
    // tile row. Both places that remove entries close the session first.
    val sessions = remember { mutableStateMapOf<String, LiveSession>() }
    // Serial of the focused tile, null until a tile is first tapped or after the focused tile is
    // closed; only the focused tile forwards taps and enables Rotate.
    var activeSource by remember { mutableStateOf<String?>(null) }
    // Shared by all tiles, so a save from any tile replaces the message left by an earlier one.
    var saveMessage by remember { mutableStateOf<String?>(null) }
    // Tied to this composition, so pending saves and tap sends are cancelled when the panel leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Runs on first composition and on every adbPath change; sessions are closed and dropped, so
    // the next Start builds a new one through the factory with the new path.
    LaunchedEffect(adbPath) {
        sessions.values.forEach { it.close() }
        sessions.clear()
    }
    // With a Unit key this runs once, on leaving composition, and only stops the sessions present
    // then; closing is left to Close and the adbPath effect.
    DisposableEffect(Unit) { onDispose { sessions.values.forEach { it.stop() } } }

    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 370.dp)
            .testTag("live-devices-panel")
            .padding(8.dp)
    ) {
        Text("Live Devices · эксперимент LD-01", style = MaterialTheme.typography.subtitle1)
        Row(verticalAlignment = Alignment.Top) {
            // A device that already has a session can always press Start again, which reuses the
            // session through getOrPut; a new device is enabled only while fewer than two sessions
            // exist, e.g. with two tiles open a third device's button is disabled.
            devices.forEach { device ->
                val canStart = sessions.containsKey(device.serialNumber) ||
                    sessions.size < MAX_LIVE_SESSIONS_PER_WINDOW
                TextButton(
                    onClick = {
                        sessions.getOrPut(device.serialNumber) {
                            // The button is enabled only when adbPath is non-null, so checkNotNull
                            // is not expected to throw here.
                            sessionFactory(checkNotNull(adbPath), device.serialNumber)
                        }.start()
                    },
                    enabled = adbPath != null && device.state == IDevice.DeviceState.ONLINE && canStart
                ) { Text("Start ${device.name ?: "Android"}") }
            }
            // Shown inside the same Row, in place of the Start buttons.
            if (devices.isEmpty()) Text("Подключите Android и разрешите USB debugging")
        }
        saveMessage?.let { Text(it, style = MaterialTheme.typography.caption) }
        // The tile row, with its fixed 270 dp height, appears only while at least one session is
        // in the map.
        if (sessions.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().height(270.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Iterates a copy of the keys, and key(source) keeps each tile's remembered state
                // with its serial when an earlier tile is closed; the index only feeds the test
                // tag, so tags shift after such a removal.
                sessions.keys.toList().forEachIndexed { index, source ->
                    key(source) {
                        // The source was just read from the map's keys in this composition, so the
                        // lookup is expected to be present.
                        val session = checkNotNull(sessions[source])
                        val state = session.states.collectAsState()
                        // Lags the state's frame until the draw pass runs; saves and taps use this
                        // value so they match what is on screen.
                        var latestPresentedFrame by remember { mutableStateOf<LiveFrame?>(null) }
                        var savingFrame by remember { mutableStateOf(false) }
                        var viewportSize by remember { mutableStateOf(IntSize.Zero) }
                        val frame = state.value.frame
                        // Rebuilt only when a different frame instance arrives; rows are width * 4
                        // bytes, e.g. a 1080-wide frame gives 4320 bytes per row, and check throws
                        // if installPixels reports failure.
                        val bitmap = remember(frame) {
                            frame?.let {
                                val skiaBitmap = Bitmap()
                                check(
                                    skiaBitmap.installPixels(
                                        ImageInfo(it.width, it.height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE),
                                        it.bgra(),
                                        it.width * 4
                                    )
                                ) { "Unable to allocate live bitmap" }
                                skiaBitmap.asComposeImageBitmap()
                            }
                        }
                        // Keyed on the bitmap, so the previous frame's bitmap goes to
                        // BitmapDisposer as soon as a new frame replaces it, and the last one goes
                        // when the tile leaves composition.
                        DisposableEffect(bitmap) { BitmapDisposer(bitmap) }
                        // May be null when the device has gone from the list while its session
                        // remains; the header then falls back to "Android".
                        val device = devices.firstOrNull { it.serialNumber == source }
                        Column(Modifier.weight(1f)) {
                            // Header combines the device name, the session phase and a focus
                            // marker when this tile holds focus.
                            Text(
                                "${device?.name ?: "Android"} · ${state.value.phase}${if (activeSource == source) " · Фокус" else ""}",
                                style = MaterialTheme.typography.caption
                            )
                            // Shown only while the session state carries an error string.
                            state.value.error?.let { Text(it, style = MaterialTheme.typography.caption) }
                            Row(verticalAlignment = Alignment.Top) {
                                // Stop leaves the session in the map, so the tile stays and still
                                // counts toward the cap.
                                TextButton(onClick = { session.stop() }) {
                                    Text("Stop")
                                }
                                // Needs both a ready control channel and focus on this tile.
                                TextButton(
                                    onClick = { session.rotate() },
                                    enabled = state.value.controlReady && activeSource == source
                                ) { Text("Rotate") }
                                // Phases are compared as plain strings; restart is allowed only
                                // from these three, so it stays disabled while a session is
                                // running.
                                TextButton(
                                    onClick = { session.start() },
                                    enabled = state.value.phase in listOf(
                                        "Idle",
                                        "Disconnected",
                                        "Error"
                                    )
                                ) { Text("Start") }
                                // Saves the last drawn frame rather than the state's newest one;
                                // partial is fixed at click time and is true for any phase other
                                // than "Streaming", e.g. saving after Stop.
                                TextButton(
                                    onClick = {
                                        val selected = latestPresentedFrame ?: return@TextButton
                                        savingFrame = true
                                        val partial = state.value.phase != "Streaming"
                                        scope.launch {
                                            try {
                                                // The PNG is written off the main thread; the
                                                // returned Result decides the message below.
                                                val result = withContext(Dispatchers.IO) {
                                                    saveLivePngToWorkspace(
                                                        workspace,
                                                        selected,
                                                        partial
                                                    )
                                                }
                                                // On failure the message falls back to the exception
                                                // class name when it has no message.
                                                saveMessage = result.fold(
                                                    onSuccess = {
                                                        val suffix = if (partial) {
                                                            " (частичный последний кадр)"
                                                        } else ""
                                                        "PNG сохранён$suffix: ${it.absolutePath}"
                                                    },
                                                    onFailure = {
                                                        "Не удалось сохранить PNG: ${it.message ?: it::class.simpleName}"
                                                    }
                                                )
                                            } finally {
                                                // Clears the busy flag whether the save succeeds,
                                                // fails, throws or is cancelled, so the button does
                                                // not stay disabled.
                                                savingFrame = false
                                            }
                                        }
                                    },
                                    enabled = latestPresentedFrame != null && !savingFrame
                                ) { Text(if (savingFrame) "Busy" else "Freeze PNG") }
                                // Close releases the session and removes the tile, freeing a slot
                                // under the cap, and drops focus if this tile held it.
                                TextButton(
                                    onClick = {
                                        session.close()
                                        sessions.remove(source)
                                        if (activeSource == source) activeSource = null
                                    }
                                ) { Text("Close") }
                            }
                            // Its measured size is kept in viewportSize so taps can be mapped from
                            // viewport to frame coordinates.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                                    .background(Color.Black)
                                    .testTag("live-screen-$index")
                                    .onSizeChanged { viewportSize = it }
                                    // Keyed on the session alone: focus, control and the drawn frame
                                    // are read when the tap lands, so new frames do not restart the
                                    // detector and cancel a tap in progress.
                                    .pointerInput(session) {
                                        // A tap on an unfocused tile only moves focus and is not
                                        // forwarded to the device.
                                        detectTapGestures { offset ->
                                            if (source != activeSource) {
                                                activeSource = source
                                                return@detectTapGestures
                                            }
                                            if (!state.value.controlReady) return@detectTapGestures
                                            val currentFrame = latestPresentedFrame
                                                ?: return@detectTapGestures
                                            // Maps the tap from viewport space using the viewport
                                            // size and the drawn frame; a null result drops the
                                            // tap.
                                            val mapped = streamPoint(
                                                offset.x,
                                                offset.y,
                                                viewportSize.width,
                                                viewportSize.height,
                                                currentFrame
                                            )
                                            // The frame used for mapping is passed along with the
                                            // mapped point, and the send runs on the IO
                                            // dispatcher.
                                            if (mapped != null) scope.launch(Dispatchers.IO) {
                                                sendTap(
                                                    session,
                                                    currentFrame,
                                                    mapped.first,
                                                    mapped.second
                                                )
                                            }
                                        }
                                    },
                                contentAlignment = Alignment.TopStart
                            ) {
                                // ContentScale.Fit fits the frame inside the black box; with no
                                // bitmap, the SideEffect clears latestPresentedFrame after
                                // composition so Freeze PNG becomes disabled.
                                if (bitmap != null) Image(
                                    bitmap,
                                    "Android live screen",
                                    Modifier.fillMaxSize().drawWithContent {
                                    // Save only after Compose has drawn this exact presented bitmap.
                                    drawContent()
                                    latestPresentedFrame = frame
                                    // Runs on every draw pass, not only when the frame changes, so
                                    // the callback can see the same frame more than once.
                                    if (frame != null) onFramePresented(frame)
                                },
                                    contentScale = ContentScale.Fit
                                ) else SideEffect { latestPresentedFrame = null }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The delegating object exposes only the FrameDecoder members of the decoder; each decoderFactory call
 * builds a fresh one.
 */
internal fun nativeSession(adb: String, endpoint: String): LiveSession = LiveDeviceSession(
    adbPath = adb,
    endpoint = endpoint,
    decoderFactory = {
        val decoder = VideoToolboxDecoder()
        object : FrameDecoder by decoder {}
    }
)
