package dev.talratia.app.ui.main

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState

/**
 * Same short "Copied" snackbar, but the expression body returns showSnackbar's SnackbarResult to
 * the caller.
 */
private suspend fun SnackbarHostState.showCopiedSnackbar() =
    showSnackbar(
        "Copied",
        duration = SnackbarDuration.Short,
    )
