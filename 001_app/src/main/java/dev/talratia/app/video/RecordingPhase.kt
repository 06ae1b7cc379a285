/*
 * Recording lifecycle; Preparing, Recording and Finishing are the active phases.
 */
package dev.talratia.app.video

enum class RecordingPhase {
    Idle,
    Preparing,
    Recording,
    Finishing,
    Saved,
    Cancelled,
    Failed,
    SaveFailed,
}
