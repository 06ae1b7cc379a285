/*
 * Turns the stored window configuration into a Compose window position and size. Each call also
 * pushes the saved theme flag into the shared dark-mode state.
 */
package dev.talratia.app.domain.usecase

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

import dev.talratia.app.domain.repository.WindowConfigRepository

import kotlinx.coroutines.flow.MutableStateFlow

internal class GetWindowConfigUseCase(
    private val repository: WindowConfigRepository,
    private val darkMode: MutableStateFlow<Boolean>
) {

    operator fun invoke(): WindowStateParams {
        val config = repository.getConfig()
        // Without a saved position the window is centered
        val position =
            if (config.x != null && config.y != null) {
                // The stored numbers are used directly as dp, so x = 100f places the window at
                // 100.dp.
                WindowPosition(config.x.dp, config.y.dp)
            } else {
                WindowPosition(Alignment.Center)
            }
        val size = DpSize(config.width.dp, config.height.dp)
        // Writes to the shared flow on every call, so collectors receive the stored theme whenever
        // this runs.
        darkMode.value = config.darkMode

        return WindowStateParams(position, size)
    }
}
