/*
 * Joins ImageDocumentCoordinator, MarkupSession, McpStatePublisher and MainUiCoordinator by hand,
 * with a temporary home, queued dialog answers and the real system clipboard. The open and change
 * helpers repeat the view model's glue. open restores or resets the markup and publishes. change
 * marks the document dirty and publishes, but only when something changed. The tests cover PNG and
 * JPEG density, .snapper documents, clipboard paste and copy, saving and sharing, markup undo and
 * redo, density info, the MCP state files and reference import. The coordinator and publisher run
 * in a scope that is cancelled after each test.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.geometry.Offset
import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.data.repository.ImageClipboardTransferable
import dev.talratia.app.data.repository.ImageIoFileDecoder
import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.QueuedDialogs
import dev.talratia.app.domain.usecase.ClipboardUseCase
import dev.talratia.app.domain.usecase.OpenFolderUseCase
import dev.talratia.app.domain.usecase.PngImageWriter
import dev.talratia.app.domain.usecase.RenderImageUseCase
import dev.talratia.app.domain.usecase.SaveImageWithMarkupUseCase
import dev.talratia.app.domain.usecase.ShareFileUseCase
import dev.talratia.app.mcp.McpStatePublisher
import dev.talratia.app.mcp.SnapperMcpStateStore
import dev.talratia.uikit.label
import java.awt.Color
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.nio.file.Files
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

/** The image document jobs, with the objects joined as AppModule and MainViewModel join them. */
class ImageDocumentJobsTest {
    private val oldHome = System.getProperty("user.home")
    /**
     * Set while the properties are initialized, ahead of the repository and publisher built below,
     * and restored in tearDown.
     */
    private val home = Files.createTempDirectory("snapper-home").toFile().also { System.setProperty("user.home", it.path) }
    private val dialogs = QueuedDialogs()
    /**
     * The same queue the dialogs read, so adding to picks sets the answer to the next file pick.
     */
    private val picks = dialogs.picks
    private val dispatchers = AppDispatchers()
    private val render = RenderImageUseCase()
    private val workspace = WorkspaceRepository()
    /**
     * Files handed to the share action's desktopOpen land here, and the lambda reports success by
     * returning true.
     */
    private val shared = mutableListOf<File>()
    private val documents = ImageDocumentCoordinator(
        workspaceRepository = workspace,
        imageFileDecoder = ImageIoFileDecoder(),
        saveImageWithMarkupUseCase = SaveImageWithMarkupUseCase(workspace),
        clipboardUseCase = ClipboardUseCase(render),
        openFolderUseCase = OpenFolderUseCase(),
        shareFileUseCase = ShareFileUseCase(desktopOpen = { shared += it; true }),
        renderImageUseCase = render,
        appDispatchers = dispatchers,
    )
    private val markup = MarkupSession()
    private val publisher = McpStatePublisher(SnapperMcpStateStore(render), dispatchers)
    private val ui = MainUiCoordinator(MutableStateFlow(true), dialogs, dispatchers)
    /**
     * Both jobs start as the test object is built and stop when tearDown cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob()).also { documents.start(it); publisher.start(it) }
    /**
     * The real system clipboard, so these tests change what the machine's clipboard holds.
     */
    private val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    /**
     * A horizontal stroke from x 10 to 90 at y 25, so pixel (50, 25) lies on it. Checks below read
     * that pixel to tell a blue render from the white picture.
     */
    private val line = MarkupElement.FreeHand(points = listOf(Offset(10f, 25f), Offset(90f, 25f)), color = Color.BLUE)

    @AfterTest
    fun tearDown() {
        scope.cancel()
        System.setProperty("user.home", oldHome)
    }

    // MainViewModel.openFile and commitMarkupChange, as the program runs them.
    private suspend fun open() = documents.openFile(ui.pickImage()!!).also { change ->
        change.markup?.let(markup::restore) ?: markup.reset()
        publisher.publish(documents.currentSnapshot(), markup.snapshot(), change.source)
    }

    private fun change(changed: Boolean, source: String) {
        // An edit that changes nothing neither marks the document dirty nor publishes state.
        if (!changed) return
        documents.markDirty()
        publisher.publish(documents.currentSnapshot(), markup.snapshot(), source)
    }

    private val dirty get() = documents.currentSnapshot()!!.hasPendingChanges
    private suspend fun save() = documents.save(markup.elements.value, markup.color.value)

    /**
     * A white picture, 100 by 50 by default, so (50, 25) is its centre.
     */
    private fun picture(width: Int = 100, height: Int = 50) = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
        createGraphics().run { color = Color.WHITE; fillRect(0, 0, width, height); dispose() }
    }

    private fun png(name: String, factor: Float) = File(home, name).also { PngImageWriter.write(picture(), it, factor) }

    private fun jpeg(name: String, dpi: Int) = File(home, name).also { file ->
        val writer = ImageIO.getImageWritersByFormatName("jpg").next()
        val image = picture()
        val metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null)
        val tree = metadata.getAsTree("javax_imageio_jpeg_image_1.0") as IIOMetadataNode
        (tree.getElementsByTagName("app0JFIF").item(0) as IIOMetadataNode).apply {
            // In JFIF, resUnits 1 means dots per inch, so the density attributes give the DPI. 240
            // dpi reads back as a factor of 240 / 160 = 1.5.
            setAttribute("resUnits", "1"); setAttribute("Xdensity", "$dpi"); setAttribute("Ydensity", "$dpi")
        }
        metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree)
        ImageIO.createImageOutputStream(file).use { writer.output = it; writer.write(IIOImage(image, null, metadata)) }
        writer.dispose()
    }

    private fun File.rgb(x: Int, y: Int) = Color(ImageIO.read(this).getRGB(x, y))

    private fun eventually(condition: () -> Boolean) {
        // Up to 100 tries 50 ms apart, about 5 seconds.
        repeat(100) { if (condition()) return; Thread.sleep(50) }
        fail("condition not met within 5 s")
    }

    @Test
    fun opensPngAndJpegWithTheirDensity() = runBlocking<Unit> {
        val png = png("a.png", 2f)
        val jpeg = jpeg("b.jpg", 240)
        picks += listOf(png, jpeg)
        assertEquals("open_file:${png.absolutePath}", open().source)
        assertEquals(2f, documents.spec.value.density, 0.01f)
        // Right after a PNG opens, the info rows carry no DPI row.
        assertEquals(listOf("File:", "Factor:", "Width:", "Height:", "WidthDp:", "HeightDp:"), documents.info.value.map { it.label })
        assertEquals(png.absolutePath, documents.currentImagePath.value)
        open()
        assertEquals(1.5f, documents.spec.value.density, 0.01f)
        assertEquals(ImageSpec(100, 50, documents.spec.value.density), documents.spec.value)
        // Most recent first: the JPEG opened last comes ahead of the PNG.
        assertEquals(listOf(jpeg.absolutePath, png.absolutePath), workspace.currentProjectSnapshot().recentImages)
        // A plain JPEG's JFIF header gives only the aspect ratio (units 0, 1:1): the current density stays.
        picks += File(home, "plain.jpg").also { ImageIO.write(picture(), "jpg", it) }
        open()
        assertEquals(1.5f, documents.spec.value.density, 0.01f)
    }

    @Test
    fun snapperDocumentSavedAndReopenedWithItsMarkup() = runBlocking<Unit> {
        val document = File(home, "Document.snapper")
        // Three picks: the image to open, the document's save destination, and the same document
        // to reopen.
        picks += listOf(png("a.png", 2f), document, document)
        open()
        val arrow = MarkupElement.NumberedArrow(position = Offset(5f, 5f), end = Offset(30f, 30f), number = 1, color = Color.GREEN)
        change(markup.add(line), "markup_add")
        change(markup.add(arrow), "markup_add")
        documents.saveDocument(ui.pickDocumentDestination()!!, documents.currentSnapshot()!!, markup.snapshot())
        markup.reset()
        assertEquals("open_document:${document.absolutePath}", open().source)
        assertEquals(listOf(line, arrow), markup.elements.value)
        // Undo is off straight after reopening, even though the markup came back.
        assertFalse(markup.canUndo.value)
        assertEquals(2f, documents.spec.value.density, 0.01f)
        assertEquals(Color.WHITE.rgb, documents.currentSnapshot()!!.image.getRGB(50, 25))
        // Its save renders a new PNG rather than handing back the .snapper file.
        assertTrue(dirty)
        val before = documents.currentSnapshot()
        // A file that isn't a zip fails with IOException, and the open document stays as it was.
        assertFailsWith<IOException> { documents.openFile(File(home, "broken.snapper").apply { writeText("not a zip") }) }
        assertEquals(before, documents.currentSnapshot())
    }

    @Test
    fun pastesClipboardImageIntoWorkspace() = runBlocking<Unit> {
        clipboard.setContents(StringSelection("text"), null)
        // With only text on the clipboard, pasting fails with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { documents.pasteImage() }
        clipboard.setContents(ImageClipboardTransferable(picture(40, 30)), null)
        val change = documents.pasteImage()
        assertEquals(DocumentChange("paste_image"), change)
        val raw = File(documents.currentImagePath.value!!)
        // The pasted image is written as a file in the workspace folder and becomes the current
        // image, at density 1.
        assertEquals(workspace.workDir(), raw.parentFile)
        assertEquals(40, ImageIO.read(raw).width)
        assertEquals(ImageSpec(40, 30, 1f), documents.spec.value)
    }

    @Test
    fun savesPngWithMarkupAndDensityOnceAndShares() = runBlocking<Unit> {
        val source = png("a.png", 2f)
        picks += source
        open()
        // With no changes, save hands back the opened file itself instead of writing a copy.
        assertEquals(source, save())
        change(markup.add(line), "markup_add")
        val saved = save()!!
        assertEquals(workspace.workDir(), saved.parentFile)
        // The name is snapper_ followed by groups of eight, six and three digits.
        assertTrue(saved.name.matches(Regex("snapper_\\d{8}_\\d{6}_\\d{3}\\.png")))
        assertEquals(Color.BLUE, saved.rgb(50, 25))
        // The saved PNG keeps the source's factor of 2.
        assertEquals(2f, ImageIoFileDecoder().readDensityFactor(saved)!!, 0.01f)
        assertEquals(saved.absolutePath, workspace.currentProjectSnapshot().recentImages.first())
        assertEquals(saved, save())
        // Saving again without changes returned the same file, so the workspace folder holds only
        // that one file.
        assertEquals(listOf(saved), workspace.workDir().listFiles()!!.toList())
        documents.share(markup.elements.value, markup.color.value)
        assertEquals(saved, shared.last())

        // The project's export folder and prefix name the next export; unsaved changes share a render.
        val exports = File(home, "exports")
        workspace.updateExportDefaults(exports.path, "shot")
        // Undo removes the line and, being a change, marks the document dirty. The share below
        // therefore sends a snapper_rendered_ file, white at (50, 25), not the saved PNG.
        change(markup.undo(), "markup_undo")
        documents.share(markup.elements.value, markup.color.value)
        assertTrue(shared.last().name.startsWith("snapper_rendered_"))
        assertEquals(Color.WHITE, shared.last().rgb(50, 25))
        val exported = save()!!
        // The export goes to the project's export folder and is named with the shot_ prefix.
        assertEquals(exports, exported.parentFile)
        assertTrue(exported.name.startsWith("shot_"))
    }

    @Test
    fun copiesImageAndFilePath() = runBlocking<Unit> {
        picks += png("a.png", 2f)
        open()
        change(markup.add(line), "markup_add")
        documents.copyImage(markup.elements.value, markup.color.value)
        val contents = clipboard.getContents(null)
        // The copied content offers both the PNG flavor and the standard image flavor, and the
        // image flavor holds the blue stroke.
        assertTrue(contents.isDataFlavorSupported(ImageClipboardTransferable.pngFlavor))
        assertEquals(Color.BLUE.rgb, (contents.getTransferData(DataFlavor.imageFlavor) as BufferedImage).getRGB(50, 25))
        documents.copyImagePath(markup.elements.value, markup.color.value)
        val path = clipboard.getData(DataFlavor.stringFlavor) as String
        // Copying the path writes a rendered file into the workspace folder and puts its path on
        // the clipboard as text.
        assertEquals(listOf(File(path)), workspace.workDir().listFiles()!!.toList())
        assertEquals(Color.BLUE, File(path).rgb(50, 25))
        clipboard.setContents(StringSelection(""), null)
        documents.copyImagePath(markup.elements.value, markup.color.value)
        // After the clipboard is cleared, a second copy puts the same path back, so the rendered
        // file is reused.
        assertEquals(path, clipboard.getData(DataFlavor.stringFlavor))
    }

    @Test
    fun markupAddMoveDeleteWithUndoRedo() = runBlocking<Unit> {
        picks += png("a.png", 1f)
        open()
        val rule = MarkupElement.StraightLine(start = Offset(0f, 0f), end = Offset(40f, 0f), color = Color.RED)
        change(markup.deleteSelected(), "markup_delete")
        // Nothing is selected yet, so deleteSelected reports no change and the document stays
        // clean.
        assertFalse(dirty)
        change(markup.add(line), "markup_add")
        change(markup.add(rule), "markup_add")
        assertTrue(dirty)
        val moved = rule.copy(end = Offset(40f, 30f))
        markup.updateLive(rule.copy(end = Offset(20f, 10f)))
        markup.updateLive(moved)
        // The two live updates fold into one undo step. A second finish has nothing pending and
        // returns false.
        assertTrue(markup.finishLiveUpdate())
        assertFalse(markup.finishLiveUpdate())
        markup.selectElement(line.id)
        assertTrue(markup.deleteSelected())
        assertEquals(listOf(moved), markup.elements.value)
        assertTrue(markup.undo())
        assertEquals(listOf(line, moved), markup.elements.value)
        // Undo runs newest first: the delete is reverted, then the move, which brings back rule's
        // original end.
        assertTrue(markup.undo())
        assertEquals(listOf(line, rule), markup.elements.value)
        assertTrue(markup.redo())
        assertEquals(listOf(line, moved), markup.elements.value)
        assertTrue(markup.canRedo.value)
        markup.add(line.copy(id = "new"))
        // A new edit after an undo drops the redo history.
        assertFalse(markup.canRedo.value)
    }

    @Test
    fun densitySetsMeasurementsInInfo() = runBlocking<Unit> {
        picks += png("a.png", 2f)
        open()
        documents.setDensity(documents.spec.value.density)
        assertFalse(dirty)
        documents.setDensity(2.5f)
        assertTrue(dirty)
        // A factor of 2.5 gives 2.5 × 160 = 400 DPI. 100 by 50 pixels give 100 / 2.5 = 40 by 50 /
        // 2.5 = 20 dp.
        val info = listOf("Factor:" to "2.5", "DPI:" to "400.0", "Width:" to "100", "Height:" to "50", "WidthDp:" to "40.0", "HeightDp:" to "20.0")
        assertEquals(info, documents.info.value)
        assertEquals(40f, buildMeasurementSummary(Offset(0f, 0f), Offset(100f, 0f), documents.spec.value.density).lengthDp)
        assertFailsWith<IllegalArgumentException> { documents.setDensity(0f) }
        documents.copyInfo(documents.info.value)
        // Copied info is one "label value" line per row, each ending in a newline.
        assertEquals(info.joinToString("") { "${it.first} ${it.second}\n" }, clipboard.getData(DataFlavor.stringFlavor))
    }

    @Test
    fun mcpStateFilesFollowTheDocument() = runBlocking<Unit> {
        val dir = File(home, ".snapper-mcp")
        val state = File(dir, "state.json")
        picks += png("a.png", 2f)
        open()
        change(markup.add(line), "markup_add")
        // State is written in the background, so the test polls until the file names the
        // markup_add source.
        eventually { state.isFile && state.readText().contains("\"source\": \"markup_add\"") }
        assertTrue(state.readText().contains("\"markup_count\": 1"))
        assertEquals(Color.WHITE, File(dir, "selected.png").rgb(50, 25))
        // selected.png is the bare white picture, while selected_with_markup.png has the blue
        // stroke drawn in.
        assertEquals(Color.BLUE, File(dir, "selected_with_markup.png").rgb(50, 25))
        assertTrue(File(dir, "markup.json").readText().contains("\"type\":\"free_hand\""))
        publisher.clear()
        // Clearing removes selected.png and rewrites state.json with has_image false.
        eventually { !File(dir, "selected.png").exists() && state.readText().contains("\"has_image\": false") }
    }

    @Test
    fun referenceImportCopiesPngIntoWorkspaceAndPinsIt() = runBlocking<Unit> {
        val reference = png("ref.png", 1f)
        picks += listOf(png("a.png", 2f), reference, jpeg("b.jpg", 72))
        open()
        val copy = documents.importReferenceImage(ui.pickReferenceImage()!!)
        assertEquals(workspace.workDir(), copy.parentFile)
        // The reference is copied byte for byte into the workspace folder and saved as the
        // project's reference image path.
        assertContentEquals(reference.readBytes(), copy.readBytes())
        assertEquals(copy.absolutePath, workspace.currentProjectSnapshot().referenceImagePath)
        eventually { documents.comparisonReference.value?.isPinned == true }
        assertEquals(copy.name, documents.comparisonReference.value!!.subtitle)
        // The third pick, a JPEG, is refused with IOException.
        assertFailsWith<IOException> { documents.importReferenceImage(ui.pickReferenceImage()!!) }
    }
}
