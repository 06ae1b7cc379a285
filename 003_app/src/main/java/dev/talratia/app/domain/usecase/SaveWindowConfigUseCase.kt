/*
 * Builds a WindowConfig from a Compose window state and a dark-mode flag, and passes it to the
 * repository to be saved.
 */
package dev.talratia.app.domain.usecase

import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import dev.talratia.app.domain.model.WindowConfig
import dev.talratia.app.domain.repository.WindowConfigRepository

class SaveWindowConfigUseCase(private val repository: WindowConfigRepository) {
    operator fun invoke(state: WindowState, darkMode: Boolean) {
        // Сохраняем координаты только если они Absolute (но сразу преобразуем из Dp в сырые значения)
        val pos = state.position
        // Any position other than Absolute stores null for both x and y; width and height are
        // always stored as raw Dp values.
        val winX = if (pos is WindowPosition.Absolute) pos.x.value else null
        val winY = if (pos is WindowPosition.Absolute) pos.y.value else null
        val cfg = WindowConfig(
            x = winX,
            y = winY,
            width = state.size.width.value,
            height = state.size.height.value,
            darkMode = darkMode
        )
        repository.saveConfig(cfg)
    }
}
