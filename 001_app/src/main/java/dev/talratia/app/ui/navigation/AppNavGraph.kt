/*
 * Switches between a main screen and a settings screen using local state rather than a navigation
 * library. AppNavGraph supplies MainScreen and SettingsScreen to SettingsNavigation, which hands
 * each screen a callback that changes that state. The main screen stays composed the whole time,
 * so its state survives a trip to settings, but it is placed only while it is active. Settings is
 * composed on top only while it is open. The banner ad is shown only while main is active.
 */
package dev.talratia.app.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalFocusManager
import dev.talratia.app.ui.main.MainScreen
import dev.talratia.app.ui.settings.SettingsScreen
import dev.talratia.app.update.UpdateRestartGate

@Composable
fun AppNavGraph(
    updateGate: UpdateRestartGate? = null,
) {
    SettingsNavigation(
        main = { active, openSettings ->
            MainScreen(
                onSettings = openSettings,
                showBannerAd = active,
                updateGate = updateGate,
            )
        },
        settings = { onBack -> SettingsScreen(onBack = onBack) },
    )
}

@Composable
internal fun SettingsNavigation(
    main: @Composable (active: Boolean, openSettings: () -> Unit) -> Unit,
    settings: @Composable (onBack: () -> Unit) -> Unit,
) {
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Main) }
    val focusManager = LocalFocusManager.current
    val mainActive = currentScreen == Screen.Main

    Box(contentAlignment = Alignment.TopStart) {
        Layout(
            content = {
                main(
                    mainActive,
                    {
                        // Main stays composed while hidden, so focus is cleared first so that no
                        // field in it keeps focus behind settings.
                        focusManager.clearFocus(force = true)
                        currentScreen = Screen.Settings
                    },
                )
            },
            // Main stays composed, but is only placed while it is the active screen.
            measurePolicy =
                remember(mainActive) {
                    MeasurePolicy { measurables, constraints ->
                        val mainPlaceable = measurables.single().measure(constraints)
                        // The size is reported even while main is hidden, so the Box keeps main's
                        // size.
                        layout(mainPlaceable.width, mainPlaceable.height) {
                            if (mainActive) {
                                mainPlaceable.placeRelative(0, 0)
                            }
                        }
                    }
                },
        )

        if (!mainActive) {
            // Settings leaves composition on back, so its state is discarded.
            settings { currentScreen = Screen.Main }
        }
    }
}
