/*
 * Groups UI-side actions that either flip shared state or must run on the io dispatcher.
 * toggleTheme inverts the shared darkMode flow. launchIo starts work in a caller-supplied scope,
 * and the two pickers switch dispatchers around the dialog service calls, suspending the caller
 * until a result comes back.
 */
package dev.talratia.app.ui.main

import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.domain.repository.DesktopDialogService

import java.awt.Color
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

internal class MainUiCoordinator(
    private val darkMode: MutableStateFlow<Boolean>,
    private val desktopDialogService: DesktopDialogService,
    private val appDispatchers: AppDispatchers,
) {
    fun toggleTheme() {
        darkMode.value = darkMode.value.not()
    }

    fun launchIo(
        scope: CoroutineScope,
        block: suspend () -> Unit,
    ): Job {

        // The block runs in the caller's scope, so cancelling that scope also cancels it. The
        // returned Job lets the caller cancel or join just this work.
        return scope.launch(appDispatchers.io) {

            block()

        }
    }

    /**
     * The nullable result comes straight from the dialog service, so callers must handle null.
     */
    suspend fun pickImage(): File? = withContext(appDispatchers.io) {
        desktopDialogService.pickImage()
    }

    suspend fun pickColor(current: Color): Color = withContext(appDispatchers.io) {
        desktopDialogService.pickColor(current)
    }
}
