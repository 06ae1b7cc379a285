/*
 * Shares the current file as non-temporary when it is unchanged and still on disk. Otherwise it
 * renders a new file and marks it temporary, returning null if rendering yields none.
 */
package dev.talratia.app.ui.main

import java.io.File

internal fun resolveShareImageFile(
    currentFile: File?,
    hasPendingChanges: Boolean,
    renderCurrentImage: () -> File?
): ShareImageFile? {
    if (!hasPendingChanges && currentFile != null && currentFile.exists()) {
        return ShareImageFile(file = currentFile, temporary = false)
    }

    return renderCurrentImage()?.let { file ->
        ShareImageFile(file = file, temporary = true)
    }
}
