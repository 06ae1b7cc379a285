/*
 * Shows a short "Copied" snackbar as a suspend function value taking a CoroutineScope, which the
 * body never uses.
 */
package dev.talratia.app.ui.main

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal class InfoPanelCopiedSnackbar1(
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so invoke returns
        // only then.
        snackbarHostState.showSnackbar(
            message = "Copied",
            duration = SnackbarDuration.Short,
        )
    }
}
