package dev.talratia.app.ui.main

import androidx.compose.ui.geometry.Offset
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
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Workspace list, reference and comparison, joined as AppModule joins them; and the canvas snapping rule. */
class WorkspaceComparisonTest {
    private val oldHome = System.getProperty("user.home")
    private val home = Files.createTempDirectory("snapper-home").toFile().also { System.setProperty("user.home", it.path) }
    private val render = RenderImageUseCase()
    private val workspace = WorkspaceRepository()
    private val documents = ImageDocumentCoordinator(
        workspace, ImageIoFileDecoder(), SaveImageWithMarkupUseCase(workspace), ClipboardUseCase(render),
        OpenFolderUseCase(), ShareFileUseCase(desktopOpen = { true }), render, AppDispatchers(),
    )
    private val vm = WorkspaceViewModel(workspace)
    private val scope = CoroutineScope(SupervisorJob()).also(documents::start)

    @AfterTest
    fun tearDown() {
        scope.cancel()
        System.setProperty("user.home", oldHome)
    }

    private fun image(file: File, width: Int = 100, height: Int = 50, format: String = "png", type: Int = BufferedImage.TYPE_INT_RGB) =
        file.also { ImageIO.write(BufferedImage(width, height, type), format, it) }

    private fun eventually(condition: () -> Boolean) {
        repeat(100) { if (condition()) return; Thread.sleep(50) }
        fail("condition not met within 5 s")
    }

    private suspend fun paths() = vm.files.first().map { it.path }

    @Test
    fun workspaceListsDeletesAndPinsTheReferenceTheComparisonShows() = runBlocking<Unit> {
        val dir = workspace.workDir()
        val old = image(File(dir, "old.png"), 800, 400).apply { setLastModified(1_000_000) }
        val ref = image(File(dir, "ref.png")).apply { setLastModified(2_000_000) }
        val shot = image(File(dir, "shot.jpg"), format = "jpg")
        File(dir, "notes.txt").writeText("not an image")
        assertEquals(listOf(shot, ref, old).map { it.absolutePath }, paths())
        // Thumbnails are subsampled to about 350 px on the longest side.
        assertEquals(267, vm.thumbnail(old.absolutePath).width)

        documents.openFile(shot)
        eventually { documents.comparisonReference.value?.isPinned == false }
        vm.setReferenceImage(ref.absolutePath)
        eventually { documents.comparisonReference.value?.isPinned == true }
        assertEquals("ref.png", documents.comparisonReference.value!!.subtitle)
        assertEquals(ref.absolutePath, vm.referenceImagePath.first())

        vm.onDelete(old.absolutePath)
        eventually { !old.exists() }
        assertEquals(listOf(shot, ref).map { it.absolutePath }, paths())
        // Deleting the reference unpins it; the comparison falls back to the original image.
        vm.onDelete(ref.absolutePath)
        eventually { documents.comparisonReference.value?.isPinned == false }
        assertNull(vm.referenceImagePath.first())

        // An unreadable workspace shows its error until retry finds it readable again.
        val meta = File(home, "snapper/workspace.properties").apply { delete(); mkdir() }
        val listing = async(Dispatchers.Default) { paths() }
        eventually { vm.error.value != null }
        meta.delete()
        vm.retry()
        assertEquals(listOf(shot.absolutePath), listing.await())
        assertNull(vm.error.value)
    }

    @Test
    fun nonPngOrOversizedReferenceIsRefusedWithItsMessage() = runBlocking<Unit> {
        val jpeg = image(File(home, "ref.jpg"), format = "jpg")
        val huge = File(home, "huge.png").apply { RandomAccessFile(this, "rw").use { it.setLength(65L * 1024 * 1024) } }
        val manyPixels = image(File(home, "big.png"), 4001, 4000, type = BufferedImage.TYPE_BYTE_BINARY)
        for ((file, message) in listOf(
            jpeg to "Выберите файл PNG",
            huge to "Выберите PNG до 64 MiB",
            manyPixels to "PNG должен содержать не более 16 миллионов пикселей",
        )) {
            assertEquals(message, assertFailsWith<IOException> { documents.importReferenceImage(file) }.message)
        }
        assertNull(workspace.workDir().listFiles()!!.firstOrNull { it.name.startsWith("reference_") })
        assertNull(workspace.currentProjectSnapshot().referenceImagePath)
    }

    @Test
    fun shiftSnapsRulerEndsToEdgesWithinAScreenRadius() {
        // White on the left, black from x = 20: the edge pixels are x = 19 and x = 20.
        val picture = BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run { color = Color.WHITE; fillRect(0, 0, 20, 40); dispose() }
        }
        val edges = ImageEdgeMap.from(picture)
        fun resolve(position: Offset, scale: Float, snap: Boolean = true) =
            resolveImagePosition(position, scale, density = 1f, edgeMap = edges, snapEnabled = snap)

        val snapped = resolve(Offset(36f, 20f), scale = 2f)
        assertEquals(Offset(19f, 10f), snapped.point)
        assertNotNull(snapped.snap)
        assertEquals(ResolvedImagePosition(Offset(18f, 10f), null), resolve(Offset(36f, 20f), scale = 2f, snap = false))
        // 10 screen px: 5 image px at zoom 2 misses an edge 6 px away, 20 image px at zoom 0.5 reaches it.
        assertEquals(ResolvedImagePosition(Offset(13f, 10f), null), resolve(Offset(26f, 20f), scale = 2f))
        assertEquals(Offset(19f, 20f), resolve(Offset(6.5f, 10f), scale = 0.5f).point)
    }
}
