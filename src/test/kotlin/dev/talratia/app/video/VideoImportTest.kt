/*
 * Tests video import through the coordinator, wired the way the app wires it. A generated
 * five-frame H.264 MP4 is imported, listed among recent videos, seeked forward and back, and one
 * frame is saved with its origin recorded. A bundled clip with B-frames checks the timeline's
 * duration and timestamps, and a text file named .mp4 must be refused without creating any media.
 * Each test runs the coordinator in its own SupervisorJob scope on Dispatchers.Default and waits
 * on state with a 30-second timeout.
 */
package dev.talratia.app.video

import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.QueuedDialogs
import dev.talratia.video.H264Mp4Writer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.scale.AWTUtil

class VideoImportTest {
    private val width = 72
    private val height = 40
    /**
     * One RGB colour per frame; frame i is checked against colors[i].
     */
    private val colors = listOf(0xd03030, 0x30a040, 0x3050d0, 0xe0c020, 0x20c0c0)
    private val workspace = Files.createTempDirectory("snapper-video").toFile()

    /** Each frame is filled with its colour and has a black block in the top-left corner. */
    private fun writeVideo(file: File) {
        val encoder = H264Encoder.createH264Encoder()
        val writer = H264Mp4Writer(file)
        colors.forEachIndexed { index, rgb ->
            val image = BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR)
            image.createGraphics().run {
                color = Color(rgb); fillRect(0, 0, width, height)
                color = Color.BLACK; fillRect(0, 0, 24, 16)
                dispose()
            }
            // The output buffer allows 3 bytes per pixel, 72 × 40 × 3 = 8,640 bytes.
            val encoded = encoder.encodeFrame(AWTUtil.fromBufferedImage(image, ColorSpace.YUV420J), ByteBuffer.allocate(width * height * 3))
            // Timestamps start at 1,000,000 µs and step by 40,000 µs. The test still expects frame
            // i at i × 40,000 µs after import, so the imported timeline starts at zero.
            writer.append(NIOUtils.toArray(encoded.data), 1_000_000L + index * 40_000L, encoded.isKeyFrame)
        }
        // The total duration is 5 × 40,000 = 200,000 µs, which the import test expects as
        // durationUs.
        writer.finish(colors.size * 40_000L)
        writer.close()
    }

    /** Joined as AppModule joins them; the dialog hands out [picked]. */
    private fun coordinator(picked: File, scope: CoroutineScope): VideoImportCoordinator {
        val backend = AvFoundationVideoBackend()
        // The coordinator and the repository share one backend instance. The workspace serves as
        // both the storage root and the output folder.
        return VideoImportCoordinator(backend, VideoAssetRepository({ workspace }, backend), { workspace }, QueuedDialogs(picked), AppDispatchers())
            .apply { start(scope) }
    }

    /**
     * Waits for the first state that is not busy and satisfies ready, failing after 30 seconds.
     */
    private suspend fun VideoImportCoordinator.await(ready: (VideoImportState) -> Boolean) =
        withTimeout(30_000) { state.first { !it.busy && ready(it) } }

    /**
     * Shifts of 0, 8 and 16 pick blue, green and red, and each channel may differ by at most 24 to
     * allow for lossy encoding. For example, 0xd03030 against 0xc83a2a differs by 8, 10 and 6, so
     * they match.
     */
    private fun close(expected: Int, actual: Int) =
        (0..16 step 8).all { abs((expected shr it and 0xff) - (actual shr it and 0xff)) <= 24 }

    @Test
    fun videoIsImportedListedSeekedAndFrameSaved() = runBlocking {
        val video = File(workspace, "clip.mp4").also(::writeVideo)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val coordinator = coordinator(video, scope)
        coordinator.chooseVideo()
        // Either an asset or a message ends the wait. assertNotNull then fails if only a message
        // came.
        val asset = assertNotNull(coordinator.await { it.asset != null || it.message != null }.asset)
        assertEquals(listOf(200_000L, width.toLong(), height.toLong(), 5L),
            asset.timeline.run { listOf(durationUs, this.width.toLong(), this.height.toLong(), frameCount.toLong()) })
        coordinator.refreshRecent()
        // refreshRecent fills the list asynchronously, so the test waits for a non-empty list and
        // expects exactly one entry.
        val recent = withTimeout(30_000) { coordinator.state.first { it.recent.isNotEmpty() } }.recent.single()
        assertEquals(listOf<Any?>("clip.mp4", 200_000L, "72×40", asset.file.length(), false),
            listOf(recent.title, recent.durationUs, recent.resolution, recent.bytes, recent.hasAudio))
        // Forward from the first frame, then back to a frame before the one last decoded.
        for (index in listOf(3, 1)) {
            // Seeks 5 ms into the frame. For example, 125,000 µs must land on frame 3, which
            // starts at 120,000.
            coordinator.seekTime(index * 40_000L + 5_000L)
            val frame = assertNotNull(coordinator.await { it.frameIndex == index }.frame)
            assertEquals(index * 40_000L, frame.presentationTimeUs)
            assertEquals(width to height, frame.image.width to frame.image.height)
            // (50, 30) lies outside the 24x16 black block, and (6, 6) lies inside it.
            assertTrue(close(colors[index], frame.image.getRGB(50, 30)), "colour of frame $index")
            assertTrue(close(0, frame.image.getRGB(6, 6)), "black block of frame $index")
        }
        // Saves the frame shown last, frame 1, so the recorded origin is 40,000 µs.
        coordinator.saveFrame()
        val saved = coordinator.await { it.saved.isNotEmpty() }.saved.single()
        assertEquals(workspace, saved.file.parentFile)
        assertEquals(width, ImageIO.read(saved.file).width)
        // A properties file named after the image sits next to it.
        assertTrue(File(workspace, "${saved.file.name}.video-frame.properties").isFile)
        assertEquals(VideoFrameOrigin(asset.id, 40_000L), VideoFrameFiles.extractedOrigin(saved.file))
        scope.cancel()
    }

    @Test
    fun clipWithBFramesOpensWithItsWholeDuration() = runBlocking {
        // Made once: ffmpeg -f lavfi -i testsrc=size=64x48:rate=10 -t 0.6 -c:v libx264 -pix_fmt yuv420p
        //   -map_metadata -1 -fflags +bitexact -flags:v +bitexact b-frames.mp4 (an edit list shifts it by two frames)
        val video = File(workspace, "b-frames.mp4").apply { writeBytes(VideoImportTest::class.java.getResource(name)!!.readBytes()) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val coordinator = coordinator(video, scope)
        coordinator.chooseVideo()
        val timeline = assertNotNull(coordinator.await { it.asset != null || it.message != null }.asset).timeline
        // Six frames at 10 fps give 600,000 µs.
        assertEquals(600_000L, timeline.durationUs)
        // The expected timestamps start at zero and step by 100,000 µs, one per frame.
        assertEquals((0L..500_000L step 100_000L).toList(), (0 until timeline.frameCount).map(timeline::timestamp))
        scope.cancel()
    }

    @Test
    fun fileThatIsNoVideoIsRefusedWithMessage() = runBlocking {
        val fake = File(workspace, "notes.mp4").apply { writeText("no video here") }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val coordinator = coordinator(fake, scope)
        // importVideo takes the file directly, without going through the dialog.
        coordinator.importVideo(fake)
        val state = coordinator.await { it.message != null }
        assertNull(state.asset)
        assertTrue(state.message!!.startsWith("Не удалось открыть видео"))
        // media exists but is empty, so the refused import kept nothing.
        assertEquals(emptyList(), File(workspace, "media").list()!!.toList())
        scope.cancel()
    }
}
