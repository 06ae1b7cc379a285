/*
 * Immutable snapshot of a recording session: phase, source, duration and outcome; active is true
 * only while preparing, recording or finishing.
 */
package dev.talratia.app.video

import java.io.File

data class AndroidRecordingState(
    val phase: RecordingPhase = RecordingPhase.Idle,
    val sourceName: String = "",
    val durationUs: Long = 0,
    val asset: VideoAsset? = null,
    val end: RecordingEnd? = null,
    val message: String? = null,
    val recoveryFile: File? = null,
) {
    val active: Boolean get() = phase in setOf(RecordingPhase.Preparing, RecordingPhase.Recording, RecordingPhase.Finishing)
}
