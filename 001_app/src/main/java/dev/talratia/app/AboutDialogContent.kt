/*
 * Shows the app name, version and build number from BuildConfig, centred in the window, with one
 * button for a manual update check. Clicking the button starts the check through the update
 * coordinator, opens the update window and closes this one. The two windows are switched only
 * through the MutableState flags the caller owns.
 */
package dev.talratia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.talratia.app.update.UpdateCoordinator

/**
 * Content of the "About Snapper" window: name, version and build, and a manual update check that
 * hands over to the update window.
 */
@Composable
fun aboutDialogContent(
    canCheckForUpdates: Boolean,
    appUpdates: UpdateCoordinator,
    isUpdateDialogOpen: MutableState<Boolean>,
    isAboutDialogOpen: MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // spacedBy with CenterVertically keeps 8.dp between the items and centres the whole group
        // vertically inside the 24.dp padding.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        ) {
            Text(BuildConfig.APP_NAME, style = MaterialTheme.typography.h5)
            // For version 1.2.0 and build 45 this reads "Версия 1.2.0 (сборка 45)".
            Text(
                "Версия ${BuildConfig.APP_VERSION} (сборка ${BuildConfig.APP_BUILD_NUMBER})",
                style = MaterialTheme.typography.body2,
            )
            // Without a manifest address there is nothing to check against, so the button is off.
            Button(
                onClick = {
                    appUpdates.check(manual = true)
                    isUpdateDialogOpen.value = true
                    isAboutDialogOpen.value = false
                },
                enabled = canCheckForUpdates,
            ) {
                Text("Проверить обновления")
            }
        }
    }
}
