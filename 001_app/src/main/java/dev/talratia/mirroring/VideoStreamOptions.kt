package dev.talratia.mirroring

/**
 * What a [LiveDeviceSession] does with its stream. [playback] decodes pictures into the session's
 * frames; [sink] gets every packet. Audio is not requested from the device while [audioBitRate] is
 * 0. [ownsPlayback] and [keepAliveUntilClosed] tell a recording session apart from a panel's.
 */
data class VideoStreamOptions(
    val playback: Boolean = true,
    val ownsPlayback: Boolean = true,
    val audioBitRate: Int = 0,
    val sink: EncodedPacketSink? = null,
    val keepAliveUntilClosed: Boolean = false,
)
