/*
 * Builds the app's Koin graph with a temporary home directory and a free ADB server port, checks
 * that every definition resolves, and then drives MainViewModel's toolbar as a user would. Toolbar
 * state is read by polling, because items are rebuilt in the background. The test opens a PNG
 * through queued dialogs, draws, undoes, redoes, toggles the theme and saves. It then composes the
 * workspace list while its metadata is unreadable, and finally forces a save error. restore()
 * shuts down the graph and the ADB server and puts user.home back.
 */
package dev.talratia.app

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import dev.talratia.adb.AdbSettings
import dev.talratia.adb.AdbSettingsRepository
import dev.talratia.adb.Facade
import dev.talratia.adb.adbModule
import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.domain.repository.DesktopDialogService
import dev.talratia.app.ui.main.MainViewModel
import dev.talratia.app.ui.main.MarkupElement
import dev.talratia.app.ui.main.Workspace
import dev.talratia.jira.jiraModule
import dev.talratia.uikit.IconToolbarItem
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.compose.KoinIsolatedContext
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** The Koin graph that main() starts, and the main view model's toolbar as the app builds it. */
class AppGraphTest {
    private val oldHome = System.getProperty("user.home")
    /**
     * Properties initialize in order, so user.home and the ADB port are set before the graph below
     * is built.
     */
    private val home = Files.createTempDirectory("snapper-app").toFile().also { System.setProperty("user.home", it.path) }
    /**
     * Binding port 0 takes a free port, which is released at once and handed to the ADB server
     * through ANDROID_ADB_SERVER_PORT.
     */
    private val adbPort = ServerSocket(0).use { it.localPort }.also { System.setProperty("ANDROID_ADB_SERVER_PORT", it.toString()) }
    private val dialogs = QueuedDialogs()

    private val app = koinApplication {
        // The last module gets a lambda that resolves WorkspaceRepository from the graph and reads
        // the current project id when it is called.
        modules(appModule, adbModule, jiraModule("") { get<WorkspaceRepository>().currentProjectId() })
    }

    @AfterTest
    fun restore() {
        // The modules keep their singletons until the application that made them is closed.
        app.koin.get<Facade>().terminate()
        app.close()
        // Stops the ADB server on the test's port with the stubs/adb executable, waiting at most
        // 10 seconds.
        ProcessBuilder(File("stubs/adb").absolutePath, "-P", "$adbPort", "kill-server").start().waitFor(10, TimeUnit.SECONDS)
        System.setProperty("user.home", oldHome)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    // The toolbar list is rebuilt (cleared, then filled) on the main and I/O threads under the view
    // model's lock, so it is read whole under that lock too.
    private fun MainViewModel.toolbar() = synchronized(this) { items.toList() }
    /**
     * Throws NoSuchElementException when no toolbar item has the id. The item's own id is passed
     * to its click handler.
     */
    private fun MainViewModel.click(id: String) = toolbar().first { it.id == id }.let { it.onClick(it.id) }
    private fun MainViewModel.enabled() = toolbar().filter { it is IconToolbarItem && it.enabled }.map { it.id }.toSet()

    @Test
    fun everyDefinitionResolvesAndToolbarItemsRunTheirJobs() {
        val koin = app.koin
        // Saved before the resolution loop, so the ADB facade built there uses stubs/adb.
        koin.get<AdbSettingsRepository>().saveSettings(AdbSettings(File("stubs/adb").absolutePath))
        // Every definition of the three modules builds.
        koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct().forEach { definition ->
            koin.get<Any>(definition.primaryType, definition.qualifier)
        }
        // Loaded after every definition has been resolved. The open click below relies on the
        // MainViewModel fetched next taking its pick from this queue.
        koin.loadModules(listOf(module { single<DesktopDialogService> { dialogs } }), allowOverride = true)

        val viewModel = koin.get<MainViewModel>()
        waitFor("toolbar") { viewModel.enabled().isNotEmpty() }
        assertFalse("save" in viewModel.enabled())
        assertTrue("capture" in viewModel.enabled())

        // A 40 by 30 black RGB image, written into the temporary home and then queued as the next
        // file pick.
        val png = File(home, "shot.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        dialogs.picks += png
        viewModel.click("open")
        // The open job resets the markup after the image shows; its MCP state is published after that.
        val mcpState = File(home, ".snapper-mcp/state.json")
        waitFor("image open") { "save" in viewModel.enabled() && mcpState.exists() && "open_file:" in mcpState.readText() }
        assertFalse("undo" in viewModel.enabled())

        viewModel.addMarkupElement(MarkupElement.StraightLine(start = Offset(1f, 1f), end = Offset(20f, 20f), color = Color.RED))
        waitFor("undo enabled") { "undo" in viewModel.enabled() }
        viewModel.click("undo")
        assertTrue(viewModel.lines.value.isEmpty())
        waitFor("redo enabled") { "redo" in viewModel.enabled() }
        viewModel.click("redo")
        assertEquals(1, viewModel.lines.value.size)

        val darkMode = koin.get<MutableStateFlow<Boolean>>(named("darkMode"))
        val dark = darkMode.value
        viewModel.click("theme")
        assertEquals(!dark, darkMode.value)

        val workspace = koin.get<WorkspaceRepository>().workDir()
        // Files present before the save are remembered, so any PNG that appears afterwards counts
        // as the saved one.
        val before = workspace.listFiles()!!.toSet()
        viewModel.click("save")
        waitFor("saved PNG") { (workspace.listFiles()!!.toSet() - before).any { it.extension == "png" } }

        // The workspace list, composed while the image is open, keeps it open while it does not know
        // the list yet (here it cannot read it).
        val meta = File(home, "snapper/workspace.properties")
        // The properties file is swapped for a directory of the same name so it can't be read. Its
        // bytes are written back after the scene closes.
        val kept = meta.readBytes().also { meta.delete(); meta.mkdir() }
        // A fresh view model store gives the scene's koinViewModel calls an owner outside any
        // window.
        val owner = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
        val scene = ImageComposeScene(300, 600) {
            KoinIsolatedContext(app) { CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { Workspace(viewModel) } }
        }
        // Ten frames 50 ms apart give the scene's flows and effects time to run before it closes.
        repeat(10) { scene.render(); Thread.sleep(50) }
        scene.close()
        meta.delete()
        meta.writeBytes(kept)
        assertTrue(viewModel.hasImage.value)

        // A save that fails shows its error: the export folder cannot be made under a file.
        koin.get<WorkspaceRepository>().updateExportDefaults(File(png, "exports").path, "shot")
        viewModel.addMarkupElement(MarkupElement.StraightLine(start = Offset(2f, 2f), end = Offset(20f, 2f), color = Color.RED))
        viewModel.click("save")
        waitFor("save error") { viewModel.captureError.value?.startsWith("Не удалось сохранить изображение.") == true }
    }
}
