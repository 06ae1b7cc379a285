/*
 * Pairs a saved frame file with its timestamp in microseconds.
 */
package dev.talratia.app.video

import java.io.File

data class SavedVideoFrame(val file: File, val timeUs: Long)
