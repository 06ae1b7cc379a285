/*
 * Exposes the workspace files as a flow of path strings and passes delete requests on to the
 * repository.
 */
package dev.talratia.app.ui.main

import androidx.lifecycle.ViewModel
import dev.talratia.app.data.repository.WorkspaceRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WorkspaceViewModel(
    private val workspaceRepository: WorkspaceRepository
) : ViewModel() {

    /**
     * Each value emitted by dir is listed again, sorted by last-modified time with the oldest
     * first, and mapped to absolute paths.
     */
    val files: Flow<List<String>> = workspaceRepository.dir.map { dir ->
        dir.listFiles()
            .sortedBy { it.lastModified() }
            .map { it.absolutePath }
    }

    fun onDelete(file: String) {
        workspaceRepository.delete(file)
    }
}
