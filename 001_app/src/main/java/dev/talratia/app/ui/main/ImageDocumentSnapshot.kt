/*
 * Groups an image document's state into one immutable value; videoOrigin is null unless it is
 * supplied.
 */
package dev.talratia.app.ui.main

import dev.talratia.app.video.VideoFrameOrigin

import java.awt.image.BufferedImage
import java.io.File

data class ImageDocumentSnapshot(
    val image: BufferedImage,
    val spec: ImageSpec,
    val currentFile: File?,
    val hasPendingChanges: Boolean,
    val videoOrigin: VideoFrameOrigin? = null,
)
