/*
 * Returns the current file when it is unchanged and still on disk; otherwise it saves afresh and
 * returns that result, which may be null.
 */
package dev.talratia.app.ui.main

import java.io.File

internal suspend fun resolveSaveImageFile(
    currentFile: File?,
    hasPendingChanges: Boolean,
    saveCurrentImage: suspend () -> File?
): File? {
    if (!hasPendingChanges && currentFile != null && currentFile.exists()) {
        return currentFile
    }
    return saveCurrentImage()
}
