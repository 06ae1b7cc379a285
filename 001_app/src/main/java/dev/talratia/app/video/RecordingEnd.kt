/*
 * Reasons a recording can stop, from user action to full disk.
 */
package dev.talratia.app.video

enum class RecordingEnd {
    User,
    Disconnected,
    FormatChanged,
    Overloaded,
    Limit,
    NoFirstFrame,
    DiskFull,
    EncodingError,
    Sleep,
}
