/*
 * Contract for native dialogs that choose an image, attachments or a color.
 */
package dev.talratia.app.domain.repository

import java.awt.Color
import java.io.File

interface DesktopDialogService {
    fun pickImage(): File?
    fun pickAttachments(): List<File>
    fun pickColor(current: Color): Color?
}
