/*
 * Renders a compact recording status panel from an AndroidRecordingState, leaving all actions to
 * the caller through three callbacks. It stacks independent sections in one column: an
 * automatic-stop notice, a live phase line, the saved MP4 with an open button, retry or keep
 * controls after a failed save, and a free-text message. Each section appears only when its own
 * condition holds, so several can show at once.
 */
package dev.talratia.app.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AndroidRecordingStatus(
    state: AndroidRecordingState,
    onOpen: (VideoAsset) -> Unit,
    onRetrySave: () -> Unit,
    onLeaveRecoveryFile: () -> Unit
) {
    // Nothing is drawn unless a recording is active, an asset exists or a message is set.
    if (!state.active && state.asset == null && state.message == null) return

    // Only a saved recording whose end reason is known and is not the user counts as interrupted;
    // a null end never triggers the notice.
    val interrupted = state.phase == RecordingPhase.Saved &&
        state.end != null &&
        state.end != RecordingEnd.User

    Column(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colors.surface)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        if (interrupted) {
            Text(
                "Запись остановлена автоматически",
                color = MaterialTheme.colors.error,
                style = MaterialTheme.typography.subtitle1
            )
        }
        if (state.active) {
            // Only Preparing and Recording have their own labels, so any other phase while active
            // shows the saving label.
            val phase = when (state.phase) {
                RecordingPhase.Preparing -> "Подготовка записи…"
                RecordingPhase.Recording -> "● REC  ${videoTime(state.durationUs)}"
                else -> "Сохранение MP4…"
            }
            Text(
                text = "$phase · ${state.sourceName}",
                color = if (state.phase == RecordingPhase.Recording) Color(0xFFC62828) else MaterialTheme.colors.onSurface,
                maxLines = 1
            )
        }

        // Shows the finished asset's duration, and the button hands this same asset to onOpen.
        state.asset?.let { asset ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("MP4 · ${videoTime(asset.timeline.durationUs)}")
                TextButton(onClick = { onOpen(asset) }) { Text("Показать") }
            }
        }

        // After a failed save the caller picks between retrying and keeping the local file, whose
        // path is shown only when recoveryFile is non-null.
        if (state.phase == RecordingPhase.SaveFailed) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Button(onClick = onRetrySave) { Text("Повторить сохранение") }
                TextButton(onClick = onLeaveRecoveryFile) { Text("Оставить файл") }
            }
            state.recoveryFile?.let { file ->
                Text(
                    "Готовый локальный файл: ${file.absolutePath}",
                    style = MaterialTheme.typography.caption
                )
            }
        }

        state.message?.let { message ->
            Text(
                message,
                color = if (interrupted || state.phase in setOf(RecordingPhase.Failed, RecordingPhase.SaveFailed)) {
                    MaterialTheme.colors.error
                } else {
                    MaterialTheme.colors.onSurface
                },
                style = if (interrupted) MaterialTheme.typography.body1 else MaterialTheme.typography.caption
            )
        }
    }
}
