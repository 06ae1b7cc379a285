/*
 * Runs main-window actions: flips the shared dark-mode flag and moves blocking work and desktop
 * picker dialogs onto the injected IO dispatcher. launchIo keeps a count of its running jobs, and
 * busy reads that count.
 */
package dev.talratia.app.ui.main

import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.domain.repository.DesktopDialogService

import java.awt.Color
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MainUiCoordinator(
    private val darkMode: MutableStateFlow<Boolean>,
    private val desktopDialogService: DesktopDialogService,
    private val appDispatchers: AppDispatchers,
) {
    private val pendingIo = AtomicInteger(0)

    val busy: Boolean
        get() = pendingIo.get() > 0

    fun toggleTheme() {
        darkMode.value = !darkMode.value
    }

    fun launchIo(scope: CoroutineScope, block: suspend () -> Unit): Job {
        // Counted before launching, so busy is already true when launchIo returns.
        pendingIo.incrementAndGet()
        return scope.launch(appDispatchers.io) {
            block()
        }.also {
            // The handler runs on normal completion, failure or cancellation, so each launch is
            // matched by one decrement. For example, two launches give 2, and one finishing gives
            // 1, so busy stays true.
            it.invokeOnCompletion {
                pendingIo.decrementAndGet()
            }
        }
    }

    suspend fun <T> runIo(block: () -> T): T = withContext(appDispatchers.io) { block() }

    /**
     * Each picker suspends its caller until the service returns.
     */
    suspend fun pickImage(): File? = withContext(appDispatchers.io) {
        desktopDialogService.pickImage()
    }

    suspend fun pickReferenceImage(): File? = withContext(appDispatchers.io) {
        desktopDialogService.pickReferenceImage()
    }

    suspend fun pickDocumentDestination(): File? = withContext(appDispatchers.io) {
        desktopDialogService.pickDocumentDestination()
    }

    suspend fun pickColor(current: Color): Color? = withContext(appDispatchers.io) {
        desktopDialogService.pickColor(current)
    }
}
