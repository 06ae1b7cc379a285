/*
 * Shows either the main screen or the settings screen, keeping the current Screen in remembered
 * Compose state. Each screen's callback replaces that state, and recomposition then draws the
 * other screen.
 */
package dev.talratia.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import dev.talratia.app.ui.main.MainScreen
import dev.talratia.app.ui.settings.SettingsScreen

@Composable
fun AppNavGraph() {
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Main) }

    // Each Screen subtype needs a branch here.
    when (currentScreen) {
        Screen.Main -> MainScreen(
            onOpenSettings = { currentScreen = Screen.Settings },
        )
        Screen.Settings -> SettingsScreen(
            onBack = { currentScreen = Screen.Main },
        )
    }
}
