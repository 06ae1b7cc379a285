/*
 * Saves a window state and reads it back through the use cases against one fixed display. It then
 * checks that a window saved far off that display is resized and centred onto it, and that an
 * unreadable config file gives the defaults.
 */
package dev.talratia.app

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import dev.talratia.app.data.repository.WindowConfigRepositoryImpl
import dev.talratia.app.domain.model.DisplayWorkArea
import dev.talratia.app.domain.model.WindowConfig
import dev.talratia.app.domain.repository.DisplayWorkAreaProvider
import dev.talratia.app.domain.usecase.GetWindowConfigUseCase
import dev.talratia.app.domain.usecase.SaveWindowConfigUseCase
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.unit.DpSize
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow

class WindowConfigTest {
    private val display = DisplayWorkArea(0f, 0f, 1920f, 1040f)
    private val displays = object : DisplayWorkAreaProvider {
        override fun workAreas() = listOf(display)
    }

    @Test
    fun savedWindowComesBackAndOffscreenWindowIsFitted() {
        val dir = Files.createTempDirectory("snapper-window").toFile()
        val repository = WindowConfigRepositoryImpl(dir)
        val darkMode = MutableStateFlow(false)
        SaveWindowConfigUseCase(repository)(
            WindowState(position = WindowPosition(100.dp, 50.dp), size = DpSize(900.dp, 700.dp)),
            darkMode = true,
        )
        assertEquals(WindowConfig(100f, 50f, 900f, 700f, true), repository.getConfig())
        // Reading the config also pushes its dark-mode flag into the flow, turning the starting
        // false into true.
        val params = GetWindowConfigUseCase(repository, darkMode, displays)()
        assertEquals(WindowPosition(100.dp, 50.dp), params.position)
        assertEquals(DpSize(900.dp, 700.dp), params.size)
        assertTrue(darkMode.value)

        // Saved on a display that is gone: centred on the one that is left, and shrunk to it.
        repository.saveConfig(WindowConfig(5000f, -3000f, 2500f, 100f, false))
        val fitted = GetWindowConfigUseCase(repository, darkMode, displays)()
        // The width of 2500 is cut to the display's 1920, and the height of 100 comes back as 240.
        // Centring then gives x = (1920 − 1920) / 2 = 0 and y = (1040 − 240) / 2 = 400.
        assertEquals(DpSize(1920.dp, 240.dp), fitted.size)
        assertEquals(WindowPosition(0.dp, 400.dp), fitted.position)
        assertEquals(false, darkMode.value)
        // No file ending in .tmp is left in the config directory after the saves.
        assertTrue(dir.listFiles()!!.none { it.name.endsWith(".tmp") })
    }

    @Test
    fun unreadableConfigFallsBackToDefaults() {
        val dir = Files.createTempDirectory("snapper-window").toFile()
        dir.resolve("window.properties").writeText("x=abc\nwidth=\\u12")
        assertEquals(WindowConfig(null, null, 1280f, 800f, false), WindowConfigRepositoryImpl(dir).getConfig())
    }
}
