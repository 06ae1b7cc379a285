/*
 * Streams one device's screen on a background thread and exposes it as a StateFlow of phases and
 * decoded frames. start launches the worker, which sets up the adb port forward and the device
 * server, connects both sockets, then loops reading packets and feeding the optional sink and the
 * decoder. stop and close unblock that loop from other threads by closing the sockets and ending
 * the server, and the worker's finally block releases everything. rotate and tap write control
 * messages on the control socket while it is open.
 */
package dev.talratia.mirroring

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A live screen of the device [endpoint] (its serial) through the adb executable at [adbPath]. Each
 * start forwards a local port to the device's stream socket (`adb forward tcp:0
 * localabstract:scrcpy_<id>`), runs the device's streaming server over `adb shell`, and connects
 * twice: the video socket, then the control socket. The server is the device's part: nothing is
 * pushed to the device.
 */
class LiveDeviceSession(
    private val adbPath: String,
    private val endpoint: String,
    private val options: VideoStreamOptions = VideoStreamOptions(),
    private val decoderFactory: () -> FrameDecoder,
) : LiveSession {
    private val sessionId = UUID.randomUUID().toString()
    private val mutable = MutableStateFlow(LiveSessionState())
    override val states: StateFlow<LiveSessionState> = mutable.asStateFlow()
    /**
     * Guards worker, closed and generation across start, close and awaitStopped.
     */
    private val guard = Any()
    private var worker: Thread? = null
    /**
     * Counts starts; each worker keeps its own value and stamps it on its frames, next to
     * sessionId.
     */
    private var generation = 0
    @Volatile private var closed = false
    @Volatile private var stopping = false
    /**
     * These are volatile because the worker sets them while stop reads and closes them from other
     * threads.
     */
    @Volatile private var server: Process? = null
    @Volatile private var video: Socket? = null
    @Volatile private var control: Socket? = null

    override fun start() {
        synchronized(guard) {
            // A closed session never restarts, and calling start while the worker is alive does
            // nothing.
            if (closed || worker?.isAlive == true) return
            stopping = false
            generation++
            mutable.value = LiveSessionState(phase = "Connecting", frame = mutable.value.frame)
            // The worker is a daemon thread, so it does not keep the process alive on exit.
            worker = Thread({ stream(generation) }, "snapper-live-$endpoint").apply { isDaemon = true }.also { it.start() }
        }
    }

    override fun stop() {
        // Set first, so the worker reports Idle rather than Error for the failures that the closes
        // below cause.
        stopping = true
        // Closing the sockets and ending the server unblocks the reading thread.
        runCatching { video?.close() }
        runCatching { control?.close() }
        server?.destroy()
    }

    override fun close() {
        // closed is set under the guard, so no start can slip in after it.
        synchronized(guard) { closed = true }
        stop()
        mutable.update { it.copy(phase = "Closed", controlReady = false) }
    }

    override fun awaitStopped(timeoutMs: Long): Boolean {
        // If no worker was ever started, there is nothing to wait for.
        val thread = synchronized(guard) { worker } ?: return true
        thread.join(timeoutMs)
        return !thread.isAlive
    }

    override fun rotate() {
        send(ScrcpyProtocol.rotate())
    }

    /** A tap at (x, y) in [frame]'s pixels; the device takes it only while its screen has the frame's size. */
    override fun tap(frame: LiveFrame, x: Int, y: Int) {
        // Down and up are written together under one lock, so no other message can fall between
        // them.
        send(ScrcpyProtocol.touch(ScrcpyProtocol.ACTION_DOWN, x, y, frame.width, frame.height) +
            ScrcpyProtocol.touch(ScrcpyProtocol.ACTION_UP, x, y, frame.width, frame.height))
    }

    private fun send(message: ByteArray) {
        // Without a control socket the message is dropped. Locking on the stream keeps messages
        // from different threads whole.
        val out: OutputStream = control?.getOutputStream() ?: return
        synchronized(out) {
            out.write(message)
            out.flush()
        }
    }

    private fun stream(generation: Int) {
        // Example: 255 gives scrcpy_000000ff, and the server gets scid 000000ff, so both sides
        // name the same socket.
        val socketName = "scrcpy_%08x".format(ThreadLocalRandom.current().nextInt(0, Int.MAX_VALUE))
        var port: String? = null
        var decoder: FrameDecoder? = null
        var error: Exception? = null
        try {
            // adb prints the local port it chose for tcp:0. That text is the port used below, and
            // it is removed again in finally.
            port = adb("forward", "tcp:0", "localabstract:$socketName")
            // Error output is merged into standard output, so a single reader drains both.
            server = ProcessBuilder(
                adbPath, "-s", endpoint, "shell",
                "CLASSPATH=$SERVER_PATH", "app_process", "/", SERVER_CLASS, SERVER_VERSION,
                "scid=${socketName.removePrefix("scrcpy_")}", "log_level=info", "tunnel_forward=true",
                "audio=false", "control=true", "cleanup=false",
            ).redirectErrorStream(true).start()
            val serverOutput = StringBuffer()
            val output = server?.inputStream
            // The output is drained on its own thread, so the server does not stall on a full
            // pipe; the collected text feeds the error when the server fails to start.
            Thread({ runCatching { output?.bufferedReader()?.forEachLine { serverOutput.append(it).append('\n') } } },
                "snapper-live-server-output").apply { isDaemon = true }.start()
            val input = connectVideo(port.toInt()) {
                "Устройство не запустило трансляцию: ${serverOutput.toString().trim().ifEmpty { "нет ответа" }}"
            }
            // The device sends its name only once both sockets are connected.
            control = Socket(InetAddress.getLoopbackAddress(), port.toInt())
            // The device name is read and discarded. The codec header then gives the first
            // geometry, which the sink receives before any packet.
            ScrcpyProtocol.readDeviceName(input)
            var geometry = ScrcpyProtocol.readCodecHeader(input)
            options.sink?.onPacket(geometry)
            mutable.update { it.copy(phase = "Streaming", controlReady = true) }
            var frameId = 0L
            // readPacket returns null at end of stream, which ends the loop normally.
            while (true) {
                val packet = ScrcpyProtocol.readPacket(input) ?: break
                if (packet.config) {
                    // A new encoding session on the device (after a rotation) can change the size.
                    val size = ScrcpyProtocol.configGeometry(packet)
                    if (size != null && size != geometry.geometry) {
                        // The sink gets a synthetic packet with no bytes that carries the new
                        // geometry, ahead of the config packet itself.
                        geometry = ScrcpyProtocol.Packet(ByteArray(0), packet.pts, geometry = size)
                        options.sink?.onPacket(geometry)
                    }
                }
                options.sink?.onPacket(packet)
                // With playback off, packets reach only the sink and no decoder is ever created.
                if (!options.playback) continue
                val current = decoder ?: decoderFactory().also { decoder = it }
                val pixels = current.submit(packet.bytes, packet.pts) ?: continue
                // frameId restarts at 1 on every start.
                val frame = LiveFrame(sessionId, generation, ++frameId, packet.pts, pixels)
                mutable.update { it.copy(frame = frame) }
            }
            // A clean end becomes Idle after stop, and Disconnected when the device ended the
            // stream.
            mutable.update { it.copy(phase = if (stopping) "Idle" else "Disconnected", controlReady = false) }
        } catch (e: Exception) {
            // Closing the sockets in stop makes the reads throw, which counts as a normal stop,
            // not an error.
            if (stopping) {
                mutable.update { it.copy(phase = "Idle", controlReady = false) }
            } else {
                error = e
                mutable.update { it.copy(phase = "Error", error = e.message ?: e.toString(), controlReady = false) }
            }
        } finally {
            // Cleanup runs on every exit, and each step is guarded so one failure does not skip
            // the rest. The sink hears onClosed last, once per run.
            runCatching { video?.close() }
            runCatching { control?.close() }
            video = null
            control = null
            server?.destroy()
            server = null
            runCatching { decoder?.close() }
            if (port != null) runCatching { adb("forward", "--remove", "tcp:$port") }
            if (closed) mutable.update { it.copy(phase = "Closed") }
            options.sink?.onClosed(error)
        }
    }

    /**
     * Connects the video socket. The forwarded port accepts before the device's server listens, so
     * the connection counts only once the device's first byte arrives; until then it is retried for
     * up to 10 s.
     */
    private fun connectVideo(port: Int, notStarted: () -> String): DataInputStream {
        // 100 tries with 100 ms pauses give about 10 s.
        repeat(100) {
            if (stopping) throw IOException("stopped")
            val socket = Socket(InetAddress.getLoopbackAddress(), port)
            video = socket
            // The first byte is consumed here, so the returned stream starts after it. End of
            // stream means the server is not listening yet.
            if (socket.getInputStream().read() >= 0) return DataInputStream(socket.getInputStream().buffered())
            socket.close()
            // A server that has exited will never listen, so its output becomes the error at once.
            if (server?.isAlive != true) throw IOException(notStarted())
            Thread.sleep(100)
        }
        throw IOException(notStarted())
    }

    /** Runs one adb command for this device and returns its output; a failure throws with adb's message. */
    private fun adb(vararg args: String): String {
        // Standard output is read first, then standard error and the exit code. A non-zero exit
        // throws standard error's text, or a generic line when it is empty.
        val process = ProcessBuilder(adbPath, "-s", endpoint, *args).start()
        val output = process.inputStream.bufferedReader().readText().trim()
        val message = process.errorStream.bufferedReader().readText().trim()
        if (process.waitFor() != 0) throw IOException(message.ifEmpty { "adb ${args.first()} failed" })
        return output
    }

    private companion object {
        const val SERVER_PATH = "/data/local/tmp/scrcpy-server.jar"
        const val SERVER_CLASS = "com.genymobile.scrcpy.Server"
        const val SERVER_VERSION = "3.1"
    }
}
