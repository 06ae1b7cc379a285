/*
 * Answers the app's dialogs from one shared queue. Image, video, reference and
 * document-destination picks each take the next file, or null once the queue is empty. Attachments
 * are always empty and color picks are always null.
 */
package dev.talratia.app

import dev.talratia.app.domain.repository.DesktopDialogService
import java.awt.Color
import java.io.File

/** The desktop dialogs as a test answers them: each file pick takes the next queued file. */
class QueuedDialogs(vararg files: File) : DesktopDialogService {
    val picks = ArrayDeque(files.toList())
    override fun pickImage() = picks.removeFirstOrNull()
    override fun pickVideo() = picks.removeFirstOrNull()
    override fun pickReferenceImage() = picks.removeFirstOrNull()
    override fun pickDocumentDestination() = picks.removeFirstOrNull()
    override fun pickAttachments() = emptyList<File>()
    override fun pickColor(current: Color): Color? = null
}
