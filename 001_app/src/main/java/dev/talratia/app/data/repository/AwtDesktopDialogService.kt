/*
 * Shows modal AWT file dialogs with no owner frame and turns the chosen directory and name into a
 * File, with null meaning the user cancelled. Save destinations always end in .snapper, and the
 * user must confirm before an existing renamed file is replaced. Attachments allow multiple
 * selection.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.domain.repository.DesktopDialogService
import dev.talratia.uikit.showColorPicker
import java.awt.Color
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.JOptionPane

/** Native file and color dialogs through AWT. */
class AwtDesktopDialogService : DesktopDialogService {

    override fun pickImage(): File? = fileDialog(
        title = "Открыть изображение или документ .snapper",
        mode = FileDialog.LOAD,
    )

    override fun pickVideo(): File? = fileDialog(
        title = "Открыть видео MP4 или MOV (H.264 SDR)",
        mode = FileDialog.LOAD,
    )

    override fun pickReferenceImage(): File? = fileDialog(
        title = "Выбрать PNG-референс",
        mode = FileDialog.LOAD,
    )

    override fun pickDocumentDestination(): File? {
        val destination = fileDialog(
            title = "Сохранить редактируемый документ",
            mode = FileDialog.SAVE,
            suggestedName = "Document.snapper",
        ) ?: return null
        // A name already ending in .snapper, in any letter case, is returned unchanged. Otherwise
        // the extension is appended, so Report becomes Report.snapper and Report.png becomes
        // Report.png.snapper.
        if (destination.extension.equals("snapper", ignoreCase = true)) return destination
        val documentFile = File(destination.parentFile, "${destination.name}.snapper")
        // The native dialog only checked the name the user typed, so replacing the renamed file is
        // confirmed here. Any answer other than yes returns null, as a cancel does.
        if (documentFile.exists() && JOptionPane.showConfirmDialog(
                null,
                "Заменить ${documentFile.name}?",
                "Сохранить документ",
                JOptionPane.YES_NO_OPTION,
            ) != JOptionPane.YES_OPTION
        ) return null
        return documentFile
    }

    private fun fileDialog(title: String, mode: Int, suggestedName: String? = null): File? {
        val dialog = FileDialog(null as Frame?, title, mode)
        return try {
            dialog.file = suggestedName
            dialog.isVisible = true
            // A cancelled dialog leaves file null, and a missing directory is also treated as
            // nothing chosen.
            val name = dialog.file ?: return null
            val directory = dialog.directory ?: return null
            File(directory, name)
        } finally {
            dialog.dispose()
        }
    }

    override fun pickAttachments(): List<File> {
        val dialog = FileDialog(null as Frame?, "Select attachments", FileDialog.LOAD)
        dialog.isMultipleMode = true
        return try {
            dialog.isVisible = true
            // Files that no longer exist are dropped, and a cancel yields an empty list.
            dialog.files?.toList().orEmpty().filter { it.exists() }
        } finally {
            dialog.dispose()
        }
    }

    override fun pickColor(current: Color): Color? = showColorPicker(current)
}
