/*
 * Compose screen for opening a video, moving through its frames and saving a chosen frame. Every
 * value it shows comes from the coordinator's state flow, and every user action goes back as a
 * coordinator call. The only state kept here is local to the UI: the slider drag position, the
 * typed seconds text and whether the recent-files menu is open. VideoEditor lays out the header,
 * the preview and the saved-frame buttons, and delegates the opening controls to VideoEditorHeader
 * and frame navigation to VideoTimelineControls. While handoffBusy is true, most controls are
 * disabled and key input is ignored.
 */
package dev.talratia.app.video

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Button
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.talratia.app.ui.main.preserveTextShortcuts
import java.io.File

@Composable
fun VideoEditor(
    coordinator: VideoImportCoordinator,
    active: Boolean,
    onDismiss: () -> Unit,
    onEdit: (File) -> Unit,
    handoffBusy: Boolean,
    latestRecordingId: String?,
) {
    // Collecting the flow as state recomposes the whole screen on each emission, so every child
    // below reads the same snapshot.
    val state by coordinator.state.collectAsState()
    val keyFocus = remember { FocusRequester() }
    // Keyed on both values, so the recent list is refreshed each time the screen becomes active
    // and again whenever latestRecordingId changes while it is active.
    LaunchedEffect(active, latestRecordingId) {
        if (active) coordinator.refreshRecent()
    }
    // The preview box holds the key handler, so it must have focus for Space and the arrow keys to
    // work once the screen is shown.
    LaunchedEffect(active) {
        if (active) keyFocus.requestFocus()
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        VideoEditorHeader(state, coordinator, handoffBusy, onDismiss)
        if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        state.message?.let { message ->
            Text(
                message,
                Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colors.error
            )
        }
        val frame = state.frame
        // Converting the image to a painter is remembered per frame object, so it only runs again
        // when the state holds a new frame; a missing frame or image gives null and shows the
        // placeholder text.
        val image = remember(frame) { frame?.image?.toPainter() }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.onSurface.copy(alpha = 0.06f)
                )
                .testTag("video-preview")
                .focusRequester(keyFocus)
                .pointerInput(Unit) {
                    // A tap takes focus back to the preview, for example after the seconds field
                    // had it, so keyboard navigation works again.
                    detectTapGestures {
                        keyFocus.requestFocus()
                    }
                }
                .onKeyEvent { event ->
                    if (
                        event.type != KeyEventType.KeyDown ||
                        handoffBusy
                    ) {
                        // Key-ups, and every key while a handoff is running, return false so they
                        // stay unconsumed.
                        false
                    } else {
                        when (event.key) {
                            // Space calls the same play() as the button, whose label switches
                            // between the two texts by state.playing.
                            Key.Spacebar -> {
                                coordinator.play()
                                true
                            }

                            // The arrow keys are consumed even while importing, but they step only
                            // when not importing; unlike the step buttons, they do not check busy,
                            // playing or the first and last frame.
                            Key.DirectionLeft -> {
                                if (!state.importing)
                                    coordinator.step(-1)
                                true
                            }

                            Key.DirectionRight -> {
                                if (!state.importing)
                                    coordinator.step(1)
                                true
                            }

                            else -> false
                        }
                    }
                }
                .focusable(),
            contentAlignment = Alignment.Center
        ) {
            if (image != null) {
                Image(
                    image,
                    "Выбранный кадр видео",
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    if (state.importing)
                        "Копирование и проверка видео…"
                    else "Откройте MP4 или MOV, чтобы выбрать кадр",
                    Modifier.padding(12.dp)
                )
            }
        }
        // The timeline controls exist only once an asset is loaded.
        state.asset?.let {
            VideoTimelineControls(
                it,
                state,
                coordinator,
                handoffBusy,
                onEdit
            )
        }
        if (state.saved.isNotEmpty()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each saved entry hands its own file to onEdit; its label is the frame time
                // passed through videoTime.
                state.saved.forEach { saved ->
                    TextButton(
                        { onEdit(saved.file) },
                        enabled = !state.busy && !handoffBusy
                    ) { Text("Разметить ${videoTime(saved.timeUs)}") }
                }
            }
        }
    }
}

@Composable
private fun VideoEditorHeader(
    state: VideoImportState,
    coordinator: VideoImportCoordinator,
    handoffBusy: Boolean,
    onDismiss: () -> Unit,
) {
    // Opening a file is blocked while busy, while playing or during a handoff; the recent-files
    // menu shares this rule.
    val canOpen =
        !state.busy &&
            !state.playing &&
            !handoffBusy
    Column() {
        Text(
            state.asset?.title ?: "Видео",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.h6
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(
                { coordinator.chooseVideo() }, enabled = canOpen
            ) {
                Text("Открыть")
            }
            // Whether the menu is open is UI-only state remembered here, not part of the
            // coordinator state.
            val recentOpen = remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(
                    { recentOpen.value = true },
                    enabled = canOpen && state.recent.isNotEmpty()
                ) { Text("Недавние") }
                DropdownMenu(
                    expanded = recentOpen.value,
                    onDismissRequest = { recentOpen.value = false }) {
                    state.recent.forEach { item ->
                        DropdownMenuItem(
                            {
                                // The menu closes before reopen is called, so it does not stay
                                // open over the import that follows.
                                recentOpen.value = false
                                coordinator.reopen(item.file)
                            },
                            enabled = !state.importing,
                            modifier = Modifier.widthIn(
                                max = 320.dp
                            )
                        ) {
                            Column {
                                Text(
                                    item.title,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false
                                )
                                // Caption parts are joined with " · "; the rotation entry is null
                                // and dropped when quarterTurns is 0.
                                Text(
                                    listOf(
                                        videoTime(item.durationUs),
                                        item.resolution,
                                        item.bytes.videoMiB(),
                                        if (item.hasAudio) "с аудио" else "без аудио",
                                        if (item.quarterTurns == 0) null else "поворот"
                                    )
                                        .filterNotNull()
                                        .joinToString(" · "),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.caption
                                )
                            }
                        }
                    }
                }
            }
            // Leaving the screen is blocked only by a running handoff, not by busy or playing.
            TextButton(
                onDismiss,
                enabled = !handoffBusy
            ) {
                Text(
                    "К видео"
                )
            }
        }
    }
}

@Composable
private fun VideoTimelineControls(
    asset: VideoAsset,
    state: VideoImportState,
    coordinator: VideoImportCoordinator,
    handoffBusy: Boolean,
    onEdit: (File) -> Unit,
) {
    val timeline = asset.timeline
    val frame = state.frame
    val canNavigate = !state.busy && !state.playing && !handoffBusy
    val assetId = asset.id
    // Keyed by asset id, so a drag value left over from one video is dropped when another is
    // loaded; it holds the thumb position while dragging and null otherwise.
    val sliding = remember(assetId) { mutableStateOf<Float?>(null) }
    // Without a drag, the thumb follows the requested index rather than the displayed frame. For
    // example, a timestamp of 2_000_000 gives 2000000f on a range of 0..durationUs microseconds.
    val desired = sliding.value ?: timeline.timestamp(state.requestedIndex).toFloat()
    Slider(
        value = desired,
        onValueChange = { sliding.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("video-timeline"),
        enabled = !state.importing && !state.playing && !handoffBusy && timeline.frameCount > 1,
        valueRange = 0f..timeline.durationUs.toFloat(),
        onValueChangeFinished = {
            sliding.value?.let {
                // The seek is sent only on release, not on each move. Float holds whole
                // microseconds exactly only up to 2^24, about 16.8 s, and larger values are
                // rounded to the nearest Float step.
                coordinator.seekTime(it.toLong())
            }
            sliding.value = null
        })
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically
    ) {
        // Disabled on the first frame; the forward button below is disabled on the last,
        // frameCount - 1.
        OutlinedButton(
            { coordinator.step(-1) },
            enabled = canNavigate && state.frameIndex > 0
        ) { Text("←") }
        // Play is allowed while playing, unlike the step buttons, so the same button can stop
        // playback.
        Button(
            coordinator::play,
            enabled = !state.busy && !handoffBusy
        ) {
            Text(
                if (state.playing) "Стоп" else "Играть"
            )
        }
        OutlinedButton(
            { coordinator.step(1) },
            enabled = canNavigate && state.frameIndex < timeline.frameCount - 1
        ) { Text("→") }
        // Without a decoded frame, the current time shows as 0.
        Text(
            "${videoTime(frame?.presentationTimeUs ?: 0L)} / ${videoTime(timeline.durationUs)}"
        )
        listOf(0.25, 0.5, 1.0).forEach { speed ->
            TextButton(
                { coordinator.speed(speed) },
                enabled = !state.busy && !handoffBusy
            ) {
                // state.speed only ever holds one of these three values, so an exact comparison
                // marks the current one.
                Text(
                    if (state.speed == speed) "$speed× ✓" else "$speed×"
                )
            }
        }
    }
    // The typed seconds are also reset when a different asset is loaded.
    val enteredTime = remember(assetId) { mutableStateOf("") }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            enteredTime.value,
            { enteredTime.value = it },
            Modifier.width(160.dp)
                .preserveTextShortcuts(),
            enabled = canNavigate,
            label = { Text("Секунды") },
            singleLine = true
        )
        // A comma is accepted as the decimal point. "12,5" becomes 12.5; text that does not parse,
        // NaN, Infinity, negatives and values above 1800 give null, which disables the button.
        val seconds = enteredTime.value
            .replace(',', '.')
            .toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0 && it <= 1_800.0 }
        TextButton(
            {
                seconds?.let {
                    // Seconds are turned into microseconds to match seekTime: 12.5 becomes
                    // 12_500_000. The fraction below one microsecond is truncated.
                    coordinator.seekTime((it * 1_000_000.0).toLong())
                }
            },
            enabled = seconds != null && canNavigate
        ) { Text("К времени") }
        // The PNG button calls saveFrame without a callback. The next button passes onEdit, so the
        // coordinator can hand the saved file on.
        OutlinedButton(
            { coordinator.saveFrame() },
            enabled = state.canSave && !handoffBusy
        ) { Text("PNG") }
        Button(
            {
                coordinator.saveFrame(onEdit)
            },
            modifier = Modifier.testTag("video-edit-frame"),
            enabled = state.canSave && !handoffBusy
        ) {
            Text("Разметить")
        }
    }
    // The decoded image's size is preferred when a frame exists; otherwise the size stored in the
    // timeline is shown.
    val displayWidth = frame?.image?.width ?: timeline.width
    val displayHeight =
        frame?.image?.height ?: timeline.height
    // frameIndex counts from zero, so the first frame shows as 1 of frameCount.
    Text(
        "$displayWidth × $displayHeight px · кадр ${state.frameIndex + 1} из ${timeline.frameCount}",
        Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.caption
    )
}
