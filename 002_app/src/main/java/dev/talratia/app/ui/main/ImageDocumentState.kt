/*
 * Tracks which file an image document is bound to and whether it has unsaved edits. Only the path
 * is published as a StateFlow, so collectors see file changes but never changes to the dirty flag.
 */
package dev.talratia.app.ui.main

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ImageDocumentState {
    private val _currentPath = MutableStateFlow<String?>(null)
    val currentPath: StateFlow<String?> = _currentPath.asStateFlow()

    var currentFile: File? = null
        private set

    var hasPendingChanges: Boolean = false
        private set

    fun markDirty() {
        hasPendingChanges = true
    }

    /**
     * Passing null leaves the document clean and unbound, with the same effect as clear().
     */
    fun markClean(file: File?) {
        currentFile = file
        _currentPath.value = file?.absolutePath
        hasPendingChanges = false
    }

    fun clear() {
        currentFile = null
        _currentPath.value = null
        hasPendingChanges = false
    }
}
