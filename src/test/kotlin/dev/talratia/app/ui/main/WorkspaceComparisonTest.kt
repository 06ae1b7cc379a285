/*
 * Exercises the workspace list, reference pinning and the side-by-side comparison with real
 * repositories and use cases wired together, then the editor canvas's Shift edge snapping and the
 * comparison's fit zoom. Each test instance points user.home at a fresh temp directory before the
 * repositories are built, so the workspace and its metadata live there. tearDown cancels the scope
 * in which ImageDocumentCoordinator was started and restores the property. Asynchronous results
 * are polled with eventually, while the Compose tests drive ImageComposeScene frames and pointer
 * events directly.
 */
package dev.talratia.app.ui.main

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.data.repository.ImageIoFileDecoder
import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.domain.usecase.ClipboardUseCase
import dev.talratia.app.domain.usecase.OpenFolderUseCase
import dev.talratia.app.domain.usecase.RenderImageUseCase
import dev.talratia.app.domain.usecase.SaveImageWithMarkupUseCase
import dev.talratia.app.domain.usecase.ShareFileUseCase
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Bitmap

/** Workspace list, reference and comparison, joined as AppModule joins them; and the canvas snapping rule. */
class WorkspaceComparisonTest {
    /**
     * Properties initialise top to bottom, so oldHome is read before home's initialiser overwrites
     * user.home, and everything built below is created after the override; the test on
     * workspace.properties relies on files living under home.
     */
    private val oldHome = System.getProperty("user.home")
    private val home = Files.createTempDirectory("snapper-home").toFile().also { System.setProperty("user.home", it.path) }
    private val render = RenderImageUseCase()
    private val workspace = WorkspaceRepository()
    /**
     * The coordinator gets the same workspace and render instances as the other parts. desktopOpen
     * answers true without opening anything.
     */
    private val documents = ImageDocumentCoordinator(
        workspace, ImageIoFileDecoder(), SaveImageWithMarkupUseCase(workspace), ClipboardUseCase(render),
        OpenFolderUseCase(), ShareFileUseCase(desktopOpen = { true }), render, AppDispatchers(),
    )
    private val vm = WorkspaceViewModel(workspace)
    /**
     * documents.start launches the coordinator's work in this scope. SupervisorJob keeps one
     * failing child from cancelling the others, and tearDown's cancel stops them all.
     */
    private val scope = CoroutineScope(SupervisorJob()).also(documents::start)

    @AfterTest
    fun tearDown() {
        scope.cancel()
        System.setProperty("user.home", oldHome)
    }

    /**
     * Writes a blank image of the given size, format and pixel type, and returns the same File so
     * calls can be chained.
     */
    private fun image(file: File, width: Int = 100, height: Int = 50, format: String = "png", type: Int = BufferedImage.TYPE_INT_RGB) =
        file.also { ImageIO.write(BufferedImage(width, height, type), format, it) }

    /**
     * Polls up to 100 times at 50 ms intervals, about 5 s in all. It returns as soon as the
     * condition holds and fails otherwise.
     */
    private fun eventually(condition: () -> Boolean) {
        repeat(100) { if (condition()) return; Thread.sleep(50) }
        fail("condition not met within 5 s")
    }

    /**
     * Takes the first list that vm.files emits and maps it to paths.
     */
    private suspend fun paths() = vm.files.first().map { it.path }

    @Test
    fun workspaceListsDeletesAndPinsTheReferenceTheComparisonShows() = runBlocking<Unit> {
        val dir = workspace.workDir()
        // Explicit timestamps fix the order: shot keeps the current time, so the expected list is
        // newest first (shot, ref, old). notes.txt is left out because it is not an image.
        val old = image(File(dir, "old.png"), 800, 400).apply { setLastModified(1_000_000) }
        val ref = image(File(dir, "ref.png")).apply { setLastModified(2_000_000) }
        val shot = image(File(dir, "shot.jpg"), format = "jpg")
        File(dir, "notes.txt").writeText("not an image")
        assertEquals(listOf(shot, ref, old).map { it.absolutePath }, paths())
        // Thumbnails are subsampled to about 350 px on the longest side.
        assertEquals(267, vm.thumbnail(old.absolutePath).width)

        // Opening shot gives an unpinned comparison reference. Setting ref as the reference then
        // pins it, shows its file name as subtitle and exposes its path.
        documents.openFile(shot)
        eventually { documents.comparisonReference.value?.isPinned == false }
        vm.setReferenceImage(ref.absolutePath)
        eventually { documents.comparisonReference.value?.isPinned == true }
        assertEquals("ref.png", documents.comparisonReference.value!!.subtitle)
        assertEquals(ref.absolutePath, vm.referenceImagePath.first())

        // Deleting old removes the file from disk as well as from the list.
        vm.onDelete(old.absolutePath)
        eventually { !old.exists() }
        assertEquals(listOf(shot, ref).map { it.absolutePath }, paths())
        // Deleting the reference unpins it; the comparison falls back to the original image.
        vm.onDelete(ref.absolutePath)
        eventually { documents.comparisonReference.value?.isPinned == false }
        assertNull(vm.referenceImagePath.first())

        // An unreadable workspace shows its error until retry finds it readable again.
        val meta = File(home, "snapper/workspace.properties").apply { delete(); mkdir() }
        // The listing starts before the failure is cleared and is only checked after retry; by
        // then old and ref are deleted, so it must list just shot.
        val listing = async(Dispatchers.Default) { paths() }
        eventually { vm.error.value != null }
        // Removing the directory makes the metadata readable again, and retry reloads it.
        meta.delete()
        vm.retry()
        assertEquals(listOf(shot.absolutePath), listing.await())
    }

    @Test
    fun nonPngOrOversizedReferenceIsRefusedWithItsMessage() = runBlocking<Unit> {
        val jpeg = image(File(home, "ref.jpg"), format = "jpg")
        // A sparse 65 MiB file with no PNG content: the expected message shows it is refused for
        // size rather than as an unreadable image.
        val huge = File(home, "huge.png").apply { RandomAccessFile(this, "rw").use { it.setLength(65L * 1024 * 1024) } }
        // 4001 × 4000 = 16,004,000 pixels, just over 16 million; a one-bit image keeps the file
        // small, so only the pixel count can refuse it.
        val manyPixels = image(File(home, "big.png"), 4001, 4000, type = BufferedImage.TYPE_BYTE_BINARY)
        for ((file, message) in listOf(
            jpeg to "Выберите файл PNG",
            huge to "Выберите PNG до 64 MiB",
            manyPixels to "PNG должен содержать не более 16 миллионов пикселей",
        )) {
            assertEquals(message, assertFailsWith<IOException> { documents.importReferenceImage(file) }.message)
        }
        // Failed imports leave no reference_ file in the workspace and no reference path in the
        // project.
        assertNull(workspace.workDir().listFiles()!!.firstOrNull { it.name.startsWith("reference_") })
        assertNull(workspace.currentProjectSnapshot().referenceImagePath)
    }

    @Test
    fun shiftSnapRadiusStaysTenScreenPixelsAtAnyZoom() {
        // White on the left, black from x = 20: the edge pixels are x = 19 and x = 20.
        val picture = BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run { color = Color.WHITE; fillRect(0, 0, 20, 40); dispose() }
        }
        val edges = ImageEdgeMap.from(picture)
        // 5 image px at zoom 2 misses an edge 6 px away; 20 image px at zoom 0.5 reaches it.
        assertEquals(ResolvedImagePosition(Offset(13f, 10f), null), resolveImagePosition(Offset(26f, 20f), 2f, 1f, edges, true))
        // 6.5 / 0.5 = 13 and 10 / 0.5 = 20. It snaps to x = 19, the nearer edge pixel (6 px away
        // against 7 px for x = 20).
        assertEquals(Offset(19f, 20f), resolveImagePosition(Offset(6.5f, 10f), 0.5f, 1f, edges, true).point)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun canvasDrawsSelectsAndDragsRulerEndsWithShiftSnapping() {
        // 100 x 50, white left half, black right half: edge pixels at x = 49 and 50.
        val picture = BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run { color = Color.WHITE; fillRect(0, 0, 50, 50); dispose() }
        }
        // These states are read inside the composition, so changing them recomposes the Editor on
        // the next rendered frame.
        val elements = mutableStateOf(emptyList<MarkupElement>())
        val selected = mutableStateOf<String?>(null)
        val tool = mutableStateOf("rule")
        val events = mutableListOf<Any?>()
        // As SideBySideView calls it, without padding, at zoom 2 and density 1: display = 2 x image.
        val painter = picture.toPainter()
        // A density of 1 makes dp equal to pixels, so screen coordinates below are image
        // coordinates × 2.
        val scene = ImageComposeScene(400, 300, Density(1f)) {
            Editor(
                painter, 2f, Color.MAGENTA, elements = elements.value, selectedLineId = selected.value, activeTool = tool.value,
                imageEdgeMap = ImageEdgeMap.from(picture), sourceImage = picture, outerPadding = 0.dp, innerPadding = 0.dp,
                onAutoZoom = { events += "fit $it" }, onLineChanged = { a, b -> events += a to b },
                onElementAdded = { elements.value += it }, onElementSelected = { events += "select $it" },
                onElementUpdated = { events += it }, onElementUpdateFinished = { events += "finished" },
            )
        }
        var time = 0L
        // Each frame advances the clock by 20 ms (20,000,000 ns), so time-based work progresses
        // from frame to frame.
        fun frame() = scene.render(time++ * 20_000_000L)
        fun send(type: PointerEventType, x: Float, y: Float, shift: Boolean = false) {
            // The primary button is held for press and move and released on Release. A button is
            // named only for press and release, not for moves.
            val buttons = PointerButtons(isPrimaryPressed = type != PointerEventType.Release)
            scene.sendPointerEvent(type, Offset(x, y), buttons = buttons, keyboardModifiers = PointerKeyboardModifiers(isShiftPressed = shift), button = PointerButton.Primary.takeIf { type != PointerEventType.Move })
            frame()
        }
        repeat(2) { frame() }
        // 100 × 50 in 400 × 300 fits at min(400 / 100, 300 / 50) = min(4, 6) = 4.
        assertEquals("fit 4.0", events.first())

        send(PointerEventType.Move, 20f, 60f) // the pointer enters first
        // Dragging the rule tool from (20, 60) to (120, 60) on screen adds one straight line.
        send(PointerEventType.Press, 20f, 60f); send(PointerEventType.Move, 120f, 60f); send(PointerEventType.Release, 120f, 60f)
        val ruler = elements.value.single() as MarkupElement.StraightLine
        // The element stores image coordinates (20 / 2, 60 / 2) to (120 / 2, 60 / 2), while
        // onLineChanged reports the raw screen points.
        assertEquals(Offset(10f, 30f) to Offset(60f, 30f), ruler.start to ruler.end)
        assertEquals(Offset(20f, 60f) to Offset(120f, 60f), events.last { it is Pair<*, *> })
        // The preview draws the markup over the image.
        fun drawn() = Bitmap.makeFromImage(frame()).let { b -> (0 until 200).any { x -> (0 until 100).any { y -> b.getColor(x, y) == Color.MAGENTA.rgb } } }
        // The markup may take several frames to appear, so this retries up to 100 times with 20 ms
        // sleeps. It looks for magenta in the 200 × 100 screen area that the image covers at zoom
        // 2.
        assertTrue((1..100).any { Thread.sleep(20); drawn() })

        // The ruler is hit on its dimension line, drawn 20 dp above the measured points, not on the points' segment.
        events.clear()
        // The first click lands on the dimension line and selects the ruler. The second, at the
        // measured points' height, selects nothing and is reported as null.
        send(PointerEventType.Press, 70f, 20f); send(PointerEventType.Release, 70f, 20f)
        send(PointerEventType.Press, 70f, 60f); send(PointerEventType.Release, 70f, 60f)
        assertEquals(listOf("select ${ruler.id}", "select null"), events.filterIsInstance<String>())

        // Dragging the selected ruler's start: Shift snaps it to the edge within 10 screen px.
        selected.value = ruler.id; frame(); events.clear()
        // Pressing on the ruler's start, screen (20, 60), grabs that end.
        send(PointerEventType.Press, 20f, 60f)
        // With Shift, (96, 40) is image (48, 20), 1 image px (2 screen px) from edge pixel 49, so
        // it snaps to (49, 20). Without Shift, (94, 40) stays at (47, 20).
        send(PointerEventType.Move, 96f, 40f, shift = true)
        send(PointerEventType.Move, 94f, 40f)
        send(PointerEventType.Release, 94f, 40f)
        assertEquals(listOf(Offset(49f, 20f), Offset(47f, 20f)), events.filterIsInstance<MarkupElement.StraightLine>().map { it.start })
        // Release ends the drag with a single finished callback after the updates.
        assertEquals("finished", events.last())

        tool.value = "arrow"; frame()
        // The arrow goes from screen (150, 80) to (190, 90), which is image (75, 40) to (95, 45);
        // as the first arrow it is numbered 1.
        send(PointerEventType.Press, 150f, 80f); send(PointerEventType.Move, 190f, 90f); send(PointerEventType.Release, 190f, 90f)
        tool.value = "free_hand"; frame()
        // The free-hand stroke from (150, 20) to (170, 30) records image points (75, 10) and (85,
        // 15).
        send(PointerEventType.Press, 150f, 20f); send(PointerEventType.Move, 170f, 30f); send(PointerEventType.Release, 170f, 30f)
        // drop(1) skips the ruler added first.
        val (arrow, stroke) = elements.value.drop(1)
        assertEquals(listOf(1, Offset(75f, 40f), Offset(95f, 45f)), (arrow as MarkupElement.NumberedArrow).run { listOf(number, position, end) })
        assertEquals(listOf(Offset(75f, 10f), Offset(85f, 15f)), (stroke as MarkupElement.FreeHand).points)
        scene.close()
    }

    @Test
    fun comparisonFitsBothPanesAtTheSmallerZoomAndShowsThemInTheDefaultWindow() {
        fun filled(width: Int, height: Int, color: Color) = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run { this.color = color; fillRect(0, 0, width, height); dispose() }
        }
        val current = filled(100, 50, Color.BLUE)
        // 200 × 100 is exactly twice the current image, so the two panes fit at different zooms.
        val reference = ComparisonReferenceState(filled(200, 100, Color.RED).toPainter(), "Reference image", "ref.png", "Pinned from workspace", true)
        var fit = 0f
        // Panes of (897 - 1) / 2 = 448 by 704 - 104 = 600, 400 by 552 inside the 24 dp padding: the
        // reference fits at 2, the current image at 4.
        ImageComposeScene(897, 704, Density(1f)) {
            // onAutoZoom overwrites fit on every report, so fit holds the last value.
            SideBySideView(reference, current.toPainter(), 1f, Color.RED, sourceImage = current, onAutoZoom = { fit = it })
        }.apply { render(); close() }
        // The comparison takes the smaller fit: min(400 / 200, 552 / 100) = 2 for the reference
        // and min(400 / 100, 552 / 50) = 4 for the current image, giving 2.
        assertEquals(2f, fit)
        // The 1280 x 800 window leaves the comparison 542 x 745 beside the workspace list and the
        // info panel: with all of the toolbar's buttons, both panes still show their images.
        val scene = ImageComposeScene(542, 745, Density(1f)) {
            SideBySideView(reference, current.toPainter(), 1f, Color.RED, sourceImage = current)
        }
        // Collects every colour in the rendered frame. Finding both red and blue shows each pane
        // drew its image.
        val shown = Bitmap.makeFromImage(scene.render()).let { b -> (0 until 542).flatMap { x -> (0 until 745).map { y -> b.getColor(x, y) } }.toSet() }
        scene.close()
        assertTrue(Color.RED.rgb in shown && Color.BLUE.rgb in shown)
    }
}
