/*
 * Implements the desktop dialog service with AWT file dialogs and the uikit color picker. Each
 * file picker blocks until the modal dialog closes, then returns null or an empty list when
 * nothing was chosen.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.domain.repository.DesktopDialogService
import dev.talratia.uikit.showColorPicker
import java.awt.Color
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

class AwtDesktopDialogService : DesktopDialogService {

    override fun pickImage(): File? {
        val dialog = FileDialog(null as Frame?, "Open Image", FileDialog.LOAD)
        dialog.isVisible = true
        val file = dialog.file ?: return null
        val dir = dialog.directory ?: return null
        return File(dir, file)
    }

    override fun pickAttachments(): List<File> {
        val dialog = FileDialog(null as Frame?, "Select attachments", FileDialog.LOAD)
        dialog.isMultipleMode = true
        dialog.isVisible = true
        // Selected files that do not exist on disk are dropped.
        return dialog.files?.toList()?.filter { it.exists() }.orEmpty()
    }

    override fun pickColor(current: Color): Color? = showColorPicker(current)
}
