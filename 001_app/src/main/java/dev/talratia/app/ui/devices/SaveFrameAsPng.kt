package dev.talratia.app.ui.devices

import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.mirroring.LiveFrame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the frame into the workspace directory on the IO dispatcher, then refreshes
 *  the workspace and returns the file. [stale] marks the frame as the last one of a
 *  stopped or disconnected device. */
internal suspend fun saveLivePngToWorkspace(
    workspace: WorkspaceRepository, selected: LiveFrame, stale: Boolean,
): Result<File> =
    try {
        // The write runs on the IO dispatcher so file output stays off the calling thread.
        val file = withContext(Dispatchers.IO) { selected.save(workspace.workDir().toPath(), stale) }
        // Refresh only after the write finishes; any failure skips it and comes back as the result.
        workspace.refresh()
        Result.success(file)
    } catch (e: Exception) {
        Result.failure(e)
    }
