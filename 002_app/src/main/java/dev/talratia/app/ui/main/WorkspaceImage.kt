package dev.talratia.app.ui.main

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Keeps a bitmap with its source path.
 */
data class WorkspaceImage(
    val path: String,
    val bitmap: ImageBitmap,
)
