/*
 * Declares desktop pickers for images, documents, attachments and colors; pickVideo yields null
 * unless an implementation overrides it.
 */
package dev.talratia.app.domain.repository

import java.awt.Color
import java.io.File

interface DesktopDialogService {
    fun pickImage(): File?
    fun pickVideo(): File? = null
    fun pickReferenceImage(): File?
    fun pickDocumentDestination(): File?
    fun pickAttachments(): List<File>
    fun pickColor(current: Color): Color?
}
