/*
 * Keeps a floating window inside the current display work areas. An effect polls the provider
 * every two seconds on the IO dispatcher and calls fitWindowToDisplays only when the returned list
 * differs from the last one applied. That function rebuilds a WindowConfig from the window state,
 * fits it and writes back only a changed size or position. The effect restarts when placement or
 * the minimized flag changes.
 */
package dev.talratia.app.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import dev.talratia.app.domain.model.DisplayWorkArea
import dev.talratia.app.domain.model.WindowConfig
import dev.talratia.app.domain.model.fitToDisplays
import dev.talratia.app.domain.repository.DisplayWorkAreaProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Растаскивает окно, если дисплей отключили, переключают разрешение. */
@Composable
fun KeepWindowOnScreen(state: WindowState, displays: DisplayWorkAreaProvider) {
  LaunchedEffect(state, displays, state.placement, state.isMinimized) {
    var lastSeen: List<DisplayWorkArea>? = null
    while (true) {
      val areas = withContext(Dispatchers.IO) { displays.workAreas() }
      // An empty list is skipped without updating lastSeen, so the next non-empty list is still
      // applied.
      if (areas.isNotEmpty() && areas != lastSeen) {
        fitWindowToDisplays(state, areas)
        lastSeen = areas
      }
      delay(2000)
    }
  }
}

fun fitWindowToDisplays(state: WindowState, displays: List<DisplayWorkArea>) {
  // Maximized, fullscreen or minimized windows are left untouched.
  if (state.placement != WindowPlacement.Floating || state.isMinimized || displays.isEmpty()) return

  val position = state.position as? WindowPosition.Absolute
  val restored = WindowConfig(
    position?.x?.value,
    position?.y?.value,
    state.size.width.value,
    state.size.height.value,
    false,
  )
  val fitted = restored.fitToDisplays(displays)
  val newSize = DpSize(fitted.width.dp, fitted.height.dp)
  // If either fitted coordinate is null, the window is centered instead.
  val newPosition = if (fitted.x != null && fitted.y != null) {
    WindowPosition(fitted.x.dp, fitted.y.dp)
  } else {
    WindowPosition(Alignment.Center)
  }
  if (state.size != newSize) state.size = newSize
  if (state.position != newPosition) state.position = newPosition
}
