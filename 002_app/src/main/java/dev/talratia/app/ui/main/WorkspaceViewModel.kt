/*
 * Turns repository data into flows for the workspace screen, and passes delete and reference-image
 * requests on to the repository unchanged.
 */
package dev.talratia.app.ui.main

import androidx.lifecycle.ViewModel
import dev.talratia.app.data.repository.WorkspaceRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WorkspaceViewModel(
    private val workspaceRepository: WorkspaceRepository,
) : ViewModel() {
    // Newest files first, as absolute paths
    val files: Flow<List<String>> = workspaceRepository.files.map { files ->
        files.sortedByDescending { it.lastModified() }.map { it.absolutePath }
    }

    /**
     * Re-emits each time the current project changes, and emits null when that project has no
     * reference image.
     */
    val referenceImagePath: Flow<String?> = workspaceRepository.currentProject.map { it.referenceImagePath }

    fun onDelete(file: String) {
        workspaceRepository.delete(file)
    }

    /**
     * Null is accepted and passed through as is.
     */
    fun setReferenceImage(file: String?) {
        workspaceRepository.setReferenceImage(file)
    }
}
