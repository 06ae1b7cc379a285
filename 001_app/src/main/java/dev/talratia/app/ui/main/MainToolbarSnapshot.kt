/*
 * Immutable state read by MainToolbarProjection.create; a null recordingPhase hides the recording
 * button.
 */
package dev.talratia.app.ui.main

import dev.talratia.app.video.RecordingPhase

data class MainToolbarSnapshot(
    val hasImage: Boolean,
    val canUndo: Boolean,
    val canRedo: Boolean,
    val activeTool: String,
    val selectedElementId: String?,
    val sideBySideEnabled: Boolean,
    val recordingPhase: RecordingPhase? = null
)
