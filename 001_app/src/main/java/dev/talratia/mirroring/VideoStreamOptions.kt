package dev.talratia.mirroring

/**
 * What a [LiveDeviceSession] does with its stream. [playback] decodes pictures into the session's
 * frames; [sink] gets every packet. The session reads video only and asks the device for no audio,
 * which the callers' [audioBitRate] 0 says. [ownsPlayback] and [keepAliveUntilClosed] are what a
 * recording caller sets to tell its session apart from a panel's; the session keeps them as given.
 */
data class VideoStreamOptions(
    val playback: Boolean = true,
    val ownsPlayback: Boolean = true,
    val audioBitRate: Int = 0,
    val sink: EncodedPacketSink? = null,
    val keepAliveUntilClosed: Boolean = false,
)
