/*
 * Preview state holding an optional live frame and optional error text.
 */
package dev.talratia.app.video

import dev.talratia.mirroring.LiveFrame

data class RecordingPreviewState(
    val frame: LiveFrame? = null,
    val error: String? = null,
)
