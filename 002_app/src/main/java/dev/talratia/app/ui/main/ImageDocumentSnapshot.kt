/*
 * Groups an image, its spec, an optional backing file and the pending-changes flag into one value;
 * the image is held by reference.
 */
package dev.talratia.app.ui.main

import java.awt.image.BufferedImage
import java.io.File

internal data class ImageDocumentSnapshot(
    val image: BufferedImage,
    val spec: ImageSpec,
    val currentFile: File?,
    val hasPendingChanges: Boolean,
)
