/*
 * Pairs a file to share with a flag telling whether it was rendered just for sharing.
 */
package dev.talratia.app.ui.main

import java.io.File

internal data class ShareImageFile(
    val file: File,
    val temporary: Boolean
)
