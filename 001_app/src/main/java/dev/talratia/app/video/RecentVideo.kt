package dev.talratia.app.video

import java.io.File

/**
 * Pairs a media folder ([file]) with the title shown for it and what the recent list tells of its
 * video; [quarterTurns] counts clockwise quarter turns.
 */
data class RecentVideo(
    val file: File,
    val title: String,
    val durationUs: Long,
    val resolution: String?,
    val bytes: Long,
    val hasAudio: Boolean,
    val quarterTurns: Int,
)
