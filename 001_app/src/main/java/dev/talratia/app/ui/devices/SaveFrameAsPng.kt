package dev.talratia.app.ui.devices

import androidx.compose.runtime.MutableState
import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.mirroring.LiveFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the frame into the workspace directory on the IO dispatcher, then refreshes
 *  the workspace and reports the result. [stale] adds a note that the frame is the
 *  last one of a disconnected device. */
private suspend fun saveFrameAsPng(
    workspace: WorkspaceRepository, selected: LiveFrame, stale: Boolean, message: MutableState<String>, saving: MutableState<Boolean>,
) {
    try {
        // The write runs on the IO dispatcher so file output stays off the calling thread.
        withContext(Dispatchers.IO) { selected.save(workspace.workDir().toPath(), stale) }
        // Refresh only after the write finishes; any failure skips it and shows the retry message.
        workspace.refresh()
        message.value =
            "PNG frame ${selected.frameId} сохранён" + if (stale) " (последний кадр отключённого устройства)" else ""
    } catch (_: Exception) {
        message.value = "Не удалось сохранить PNG; повторите сохранение"
    } finally {
        // Reset on every exit path, including failures.
        saving.value = false
    }
}
