package dev.talratia.app.video

import java.io.File

/**
 * Pairs a folder with the title shown for it.
 */
data class RecentVideo(val directory: File, val title: String)
