/*
 * Loads the saved window config and fits it onto the current displays. It then turns the config
 * into a Compose window position and size, and pushes the saved dark-mode flag into the shared
 * state flow as a side effect.
 */
package dev.talratia.app.domain.usecase

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import dev.talratia.app.domain.model.fitToDisplays
import dev.talratia.app.domain.repository.DisplayWorkAreaProvider
import dev.talratia.app.domain.repository.WindowConfigRepository
import kotlinx.coroutines.flow.MutableStateFlow

class GetWindowConfigUseCase(
    private val repository: WindowConfigRepository,
    private val darkMode: MutableStateFlow<Boolean>,
    private val displays: DisplayWorkAreaProvider,
) {
    operator fun invoke(): WindowStateParams {
        val config = repository.getConfig().fitToDisplays(displays.workAreas())
        // Both coordinates must be present; if either is null, the window is centered instead.
        val position = if (config.x != null && config.y != null) {
            WindowPosition(config.x.dp, config.y.dp)
        } else {
            WindowPosition(Alignment.Center)
        }
        val size = DpSize(config.width.dp, config.height.dp)
        // Collectors of darkMode receive the saved value as soon as this runs, before the window
        // state is returned.
        darkMode.value = config.darkMode
        return WindowStateParams(position = position, size = size)
    }
}
