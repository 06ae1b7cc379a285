/*
 * Exercises Android screen recording and live mirroring against the virtual device served by the
 * adb program under stubs. The app reaches it through a wrapper script pinned to this test's port.
 * One test records through the recording coordinator while counting the pictures streamed, then
 * checks the saved MP4's size, frame count and NAL contents, and that an unknown serial fails
 * without leaving files. Another drives a native live session directly through frames, tap
 * mapping, rotation and stop. The last renders the live devices panel off screen and checks that a
 * held tap survives redraws.
 */
package dev.talratia.app.video

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.android.ddmlib.IDevice
import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.ui.devices.LiveDevicesPanel
import dev.talratia.app.ui.devices.nativeSession
import dev.talratia.app.ui.devices.sendTap
import dev.talratia.mirroring.EncodedPacketSink
import dev.talratia.mirroring.LiveFrame
import dev.talratia.mirroring.LiveSession
import dev.talratia.mirroring.ScrcpyProtocol
import dev.talratia.mirroring.streamPoint
import dev.talratia.video.VideoFileReader
import java.io.File
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer

/** Recording and live mirroring against the ADB stand-in's virtual device (1080x2400). */
class AndroidRecordingTest {
    /**
     * A port the OS reported free. It is passed to adb with -P so this test instance talks to its
     * own adb server.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val stub = File(System.getProperty("user.dir"), "stubs/adb").absolutePath
    private val workspace = Files.createTempDirectory("snapper-recording").toFile()
    // The adb path the app is given: the stand-in on this test's server port.
    private val adb = File(workspace, "adb").apply {
        // The script forwards every argument after "-P port", and "$@" keeps each argument as
        // given.
        writeText("#!/bin/sh\nexec '$stub' -P $port \"$@\"\n")
        setExecutable(true)
    }.absolutePath
    private val serial = "snapper-virtual-1"

    @AfterTest
    fun killServer() {
        // Stops the adb server started on this port, waiting up to 30 seconds.
        ProcessBuilder(adb, "kill-server").inheritIO().start().waitFor(30, TimeUnit.SECONDS)
    }

    /**
     * Polls value every 50 ms until it returns non-null. After 60 seconds it fails with "timed out
     * waiting for" plus what.
     */
    private fun <T : Any> waitFor(what: String, value: () -> T?): T {
        // nanoTime is monotonic, so changes to the wall clock cannot shorten or stretch the wait.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (true) {
            value()?.let { return it }
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun recordingEndsAsMp4AssetWithTheStreamedFramesAndNoDeviceRefuses() {
        val streamed = AtomicInteger()
        val coordinator = AndroidRecordingCoordinator(
            repository = VideoAssetRepository({ workspace }, AvFoundationVideoBackend()),
            // The app's own source; the sink in front of it only counts the pictures streamed.
            sourceFactory = { path, endpoint, sink ->
                androidRecordingSource(path, endpoint, object : EncodedPacketSink by sink {
                    override fun onPacket(packet: ScrcpyProtocol.Packet) {
                        // Counts only picture packets; config packets and packets carrying
                        // geometry pass through uncounted.
                        if (!packet.config && packet.geometry == null) streamed.incrementAndGet()
                        // Every packet, counted or not, still reaches the app's sink.
                        sink.onPacket(packet)
                    }
                })
            },
        )
        // start reports true even for a serial adb will refuse (see the second start below).
        // Failure shows only later, in state.
        assertTrue(coordinator.start(adb, serial, "Virtual Device"))
        waitFor("thirty pictures recorded") {
            // Waits for the Recording phase and for at least thirty counted pictures together.
            coordinator.state.value.takeIf { it.phase == RecordingPhase.Recording && streamed.get() >= 30 }
        }
        coordinator.stop()
        // active turning false means the recording has ended, either saved or failed.
        val saved = waitFor("saved") { coordinator.state.value.takeIf { !it.active } }
        assertEquals(RecordingPhase.Saved, saved.phase, saved.message)
        assertEquals(RecordingEnd.User, saved.end)
        val file = assertNotNull(saved.asset).file
        // Assets live at media/<asset id>/original.mp4 inside the workspace.
        assertEquals(File(workspace, "media/${saved.asset!!.id}/original.mp4"), file)
        val header = VideoFileReader().inspect(file)
        // From these assertions, header entries 1 and 2 are width and height, and the entries past
        // the first three count the frames.
        assertEquals(1080L to 2400L, header[1] to header[2])
        // Pictures that arrive after the stop are dropped, so at most one or two are missing.
        assertTrue(header.size - 3 in streamed.get() - 2..streamed.get(), "${header.size - 3} of ${streamed.get()}")
        // The samples are as the device sent them: no NAL unit holds 00 00 00, 00 00 01 or 00 00 02,
        // which emulation prevention rules out.
        NIOUtils.readableChannel(file).use { channel ->
            val track = MP4Demuxer.createRawMP4Demuxer(channel).videoTrack
            // Reads samples until nextFrame returns null.
            for (sample in generateSequence { track.nextFrame()?.data }) {
                while (sample.hasRemaining()) {
                    // Each sample is a run of length-prefixed NAL units. ByteBuffer.int reads a
                    // big-endian 4-byte length, then that many bytes are read, which advances the
                    // buffer.
                    val nal = NIOUtils.toArray(NIOUtils.read(sample, sample.int))
                    // Checks every three-byte window. For example, bytes 00 00 01 at offset k
                    // would be a start code inside the unit.
                    val run = (0 until nal.size - 2).firstOrNull { nal[it] == 0.toByte() && nal[it + 1] == 0.toByte() && nal[it + 2] in 0..2 }
                    assertNull(run, "a damaged sample")
                }
            }
        }

        // No such device: adb refuses the stream and nothing is kept.
        assertTrue(coordinator.start(adb, "no-such-device", "Android"))
        // The unknown serial ends before any frame arrives.
        val failed = waitFor("failure") { coordinator.state.value.takeIf { !it.active } }
        assertEquals(RecordingPhase.Failed, failed.phase)
        assertEquals("Запись завершена до первого пригодного кадра.", failed.message)
        assertNull(failed.asset)
        // media still holds only the first recording's folder, so the failed recording kept
        // nothing.
        assertEquals(listOf(saved.asset!!.id), File(workspace, "media").list()!!.toList())
    }

    @Test
    fun liveFramesArriveDecodedAndTapAndRotateReachTheDevice() {
        // The session is built for this adb path and serial. The finally block closes it even when
        // an assertion fails.
        val session = nativeSession(adb, serial)
        try {
            session.start()
            // The frame is taken from the same state snapshot in which control became ready.
            val first = waitFor("a frame") { session.states.value.takeIf { it.controlReady }?.frame }
            assertEquals(1080 to 2400, first.width to first.height)
            assertEquals("Streaming", session.states.value.phase)
            // A view half the picture's size: its point (250, 350) is the device's (500, 700).
            val point = assertNotNull(streamPoint(250f, 350f, 540, 1200, first))
            assertEquals(500 to 700, point)
            // A 1080x600 view of the 1080x2400 picture: the view point (10, 10) maps to no device
            // point, so the result is null.
            assertNull(streamPoint(10f, 10f, 1080, 600, first))
            runBlocking { sendTap(session, first, point.first, point.second) }
            // bgra stores four bytes per pixel in B, G, R, A order, so offset +2 is red and +1 is
            // green. A pixel counts as red when R > 200 and G < 80. "and 0xFF" turns the signed
            // byte into 0..255.
            fun LiveFrame.red(x: Int, y: Int) = bgra().let { (it[(y * width + x) * 4 + 2].toInt() and 0xFF) > 200 && (it[(y * width + x) * 4 + 1].toInt() and 0xFF) < 80 }
            // The frame must be newer than first, so the dot comes from a picture made after the
            // tap.
            waitFor("the tap's dot") { session.states.value.frame?.takeIf { it.frameId > first.frameId && it.red(500, 700) } }
            session.rotate()
            // After rotate the frame's dimensions swap to 2400x1080.
            waitFor("landscape") { session.states.value.frame?.takeIf { it.width == 2400 && it.height == 1080 } }
            session.stop()
            // The session must report that it stopped within the given wait before the phase is
            // read as Idle.
            assertTrue(session.awaitStopped(10_000))
            assertEquals("Idle", session.states.value.phase)
        } finally {
            session.close()
        }
    }

    /**
     * Searches the unmerged semantics tree of each owner depth first and returns the centre of the
     * first matching node's bounds. firstNotNullOf throws when nothing matches.
     */
    private fun ImageComposeScene.center(match: (SemanticsNode) -> Boolean): Offset {
        fun SemanticsNode.find(): SemanticsNode? = takeIf(match) ?: children.firstNotNullOfOrNull { it.find() }
        return semanticsOwners.firstNotNullOf { it.unmergedRootSemanticsNode.find() }.boundsInRoot.center
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun liveTileKeepsATapWhileNewFramesAreDrawn() {
        // The proxy answers only the three getters named in the map. Any other method gets null
        // from the map lookup.
        val device = Proxy.newProxyInstance(IDevice::class.java.classLoader, arrayOf(IDevice::class.java)) { _, method, _ ->
            mapOf("getSerialNumber" to serial, "getName" to "virtual", "getState" to IDevice.DeviceState.ONLINE)[method.name]
        } as IDevice
        // Taps are added by the session wrapper and read by the polling test thread, so the list
        // must be safe to share between threads.
        val taps = CopyOnWriteArrayList<Pair<Int, Int>>()
        var live: LiveSession? = null
        val home = System.getProperty("user.home")
        // WorkspaceRepository is created while user.home points at the temporary workspace. The
        // finally block restores the old value.
        System.setProperty("user.home", workspace.path)
        val repository = WorkspaceRepository()
        val scene = ImageComposeScene(600, 400, Density(1f)) {
            // The factory wraps the real native session and records only tap coordinates. live
            // keeps the wrapper so the test can poll its state.
            LiveDevicesPanel(listOf(device), adb, repository, sessionFactory = { path, endpoint ->
                val session = nativeSession(path, endpoint)
                object : LiveSession by session {
                    override fun tap(frame: LiveFrame, x: Int, y: Int) = session.tap(frame, x, y).also { taps += x to y }
                }.also { live = it }
            })
        }
        // Presses and releases the primary button at one point, runs whilePressed in between, then
        // renders so the scene handles the input.
        fun click(at: Offset, whilePressed: () -> Unit = {}) {
            scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
            whilePressed()
            scene.sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons(), button = PointerButton.Primary)
            scene.render()
        }
        try {
            scene.render()
            // Clicks the centre of the node whose text is "Start virtual".
            click(scene.center { it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == "Start virtual" } == true })
            // Renders on every poll so the composition picks up the session's new state.
            val first = waitFor("a frame") { scene.render(); live?.states?.value?.takeIf { it.controlReady }?.frame }
            val screen = scene.center { it.config.getOrNull(SemanticsProperties.TestTag) == "live-screen-0" }
            click(screen) // the first tap focuses the tile
            // The second is held while newer frames arrive and are drawn, and still reaches the device.
            click(screen) { waitFor("a newer frame") { scene.render(); live!!.states.value.frame?.takeIf { it.frameId > first.frameId + 1 } }; scene.render() }
            // Passes as soon as any tap coordinates were recorded.
            waitFor("the tap") { taps.firstOrNull() }
        } finally {
            live?.close()
            scene.close()
            System.setProperty("user.home", home)
        }
    }
}
