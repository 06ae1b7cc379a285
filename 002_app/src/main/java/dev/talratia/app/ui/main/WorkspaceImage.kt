package dev.talratia.app.ui.main

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Keeps a bitmap with its source path; private, so visible only in this file.
 */
private data class WorkspaceImage(
    val path: String,
    val bitmap: ImageBitmap,
)
