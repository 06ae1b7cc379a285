/*
 * The recorded video always lands as original.mp4 inside directory.
 */
package dev.talratia.app.video

import java.io.File

data class RecordingTarget(val id: String, val title: String, val directory: File) {
    val file get() = File(directory, "original.mp4")
}
