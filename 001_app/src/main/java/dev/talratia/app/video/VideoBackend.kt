/*
 * Backend contract: read a file's timeline, or extract one frame at a microsecond timestamp.
 */
package dev.talratia.app.video

import java.io.File

interface VideoBackend{
    fun inspect(file:File):VideoTimeline
    fun extract(file:File,presentationTimeUs:Long):VideoFrame
}
