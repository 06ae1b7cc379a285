/*
 * Immutable handle pairing a stored video's id, title and file with its inspected timeline.
 */
package dev.talratia.app.video

import java.io.File

data class VideoAsset(
    val id:String,
    val title:String,
    val file:File,
    val timeline:VideoTimeline,
)
