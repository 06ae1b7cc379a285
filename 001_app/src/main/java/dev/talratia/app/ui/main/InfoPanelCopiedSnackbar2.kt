/*
 * Suspend function value that puts a short "Copied" snackbar on the stored SnackbarHostState; its
 * CoroutineScope argument is not used.
 */
package dev.talratia.app.ui.main

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal class InfoPanelCopiedSnackbar2(
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The call suspends until the snackbar leaves the screen, so the caller waits for the
        // whole display.
        snackbarHostState.showSnackbar(
            message = "Copied",
            duration = SnackbarDuration.Short,
        )
    }
}
