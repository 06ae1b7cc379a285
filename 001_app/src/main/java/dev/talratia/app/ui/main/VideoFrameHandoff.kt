/*
 * Moves a pending video frame into the image editor, optionally saving the current document first.
 * It saves if asked, prepares the frame on the IO path, checks that the document and markup still
 * match the captured snapshots, applies the frame, then clears the video state. Every exit path
 * resets videoHandoffInProgress.
 */
package dev.talratia.app.ui.main

import java.io.File
import java.util.concurrent.CancellationException

internal class VideoFrameHandoff(
    private val viewModel: MainViewModel,
    private val saveCurrent: Boolean,
    private val original: ImageDocumentSnapshot?,
    private val originalMarkup: MarkupSnapshot,
    private val file: File,
) {
    suspend fun handoff() {
        try {
            var proceed = true
            if (saveCurrent && original != null) {
                // proceed stays true only if a destination was picked and the save returned
                // non-null; otherwise the handoff stops here.
                proceed = viewModel.mainUiCoordinator.pickDocumentDestination()?.let { destination ->
                    viewModel.mainUiCoordinator.runIo {
                        viewModel.imageDocumentCoordinator.saveDocument(destination, original, originalMarkup)
                    }
                } != null
            }
            if (!proceed) {
                viewModel.videoHandoffInProgress.value = false
                return
            }
            val prepared = viewModel.mainUiCoordinator.runIo { viewModel.imageDocumentCoordinator.prepareVideoFrame(file) }
            // The document must not have changed while the frame was being prepared.
            check(viewModel.imageDocumentCoordinator.currentSnapshot() == original && viewModel.markupSession.snapshot() == originalMarkup) {
                "Документ изменился. Повторите передачу кадра."
            }
            val change = viewModel.imageDocumentCoordinator.applyVideoFrame(prepared)
            // Restores the frame's markup if it carries one, and otherwise resets the markup
            // state.
            change.markup?.let(viewModel.markupSession::restore) ?: viewModel.resetMarkupState()
            viewModel.queueMcpStatePublish(change.source)
            viewModel.updateToolbar()
            viewModel.captureError.value = null
            viewModel.pendingVideoFrame.value = null
            viewModel.videoVisible.value = false
        } catch (e: CancellationException) {
            viewModel.videoHandoffInProgress.value = false
            throw e
        } catch (e: Exception) {
            // Any failure, including a failed check above, becomes a capture error, and the flag
            // is then cleared after the try.
            viewModel.captureError.value = e.message ?: "Не удалось открыть кадр в редакторе."
        } catch (e: Throwable) {
            viewModel.videoHandoffInProgress.value = false
            throw e
        }
        viewModel.videoHandoffInProgress.value = false
    }
}
