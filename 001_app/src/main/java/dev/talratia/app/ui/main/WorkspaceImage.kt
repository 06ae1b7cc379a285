/*
 * Pairs a file path with a Compose image that may be absent.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Callers must handle a null bitmap.
 */
data class WorkspaceImage(
    val path: String,
    val bitmap: ImageBitmap?
)
