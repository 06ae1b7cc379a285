/*
 * Declares how a caller drives one device's live screen and what the session publishes back:
 * commands go in through the methods, and the phase, latest picture, last error and whether
 * control input is ready come out together as one [LiveSessionState] value.
 */
package dev.talratia.mirroring

import kotlinx.coroutines.flow.StateFlow

/**
 * One device's live screen. [start] connects in the background; [stop] ends the stream and lets a
 * later [start] connect again; [close] ends it for good.
 */
interface LiveSession : AutoCloseable {
    val states: StateFlow<LiveSessionState>
    fun start()
    fun stop()
    fun rotate()
    fun tap(frame: LiveFrame, x: Int, y: Int)
    /** Waits for the stream's thread to finish; false when it is still running after [timeoutMs]. */
    fun awaitStopped(timeoutMs: Long): Boolean
    override fun close()
}

/**
 * [phase] is "Idle", "Connecting", "Streaming", "Disconnected", "Error" or "Closed".
 */
data class LiveSessionState(
    val phase: String = "Idle",
    val frame: LiveFrame? = null,
    val error: String? = null,
    val controlReady: Boolean = false,
)
