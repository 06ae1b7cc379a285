/*
 * Same as showCopiedSnackbar: shows Copied with SnackbarDuration.Short and suspends until the
 * snackbar is dismissed.
 */
package dev.talratia.app.ui.main

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState

suspend fun showCopiedSnackbarAlt(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(
        message = "Copied",
        duration = SnackbarDuration.Short
    )
}
