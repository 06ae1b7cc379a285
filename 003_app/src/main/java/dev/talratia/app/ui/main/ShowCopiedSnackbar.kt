package dev.talratia.app.ui.main

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState

/**
 * Shows a short "Copied" snackbar and suspends until it is dismissed, so it must be called from a
 * coroutine.
 */
private suspend fun SnackbarHostState.showCopiedSnackbar() {
    showSnackbar(
        "Copied",
        duration = SnackbarDuration.Short,
    )
}
