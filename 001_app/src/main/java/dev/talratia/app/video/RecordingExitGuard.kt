/*
 * Gates application exit on the state of the recording coordinator and returns the callback that
 * asks to exit. An active recording first prompts to stop. A failed save or a pending recovery
 * file prompts a recovery dialog. Otherwise onExit runs at once. After a confirmed stop, an effect
 * waits for the state flow to report the recording inactive, then exits or falls back to the
 * recovery dialog. Three remembered flags choose which dialog shows. While composed, the desktop
 * quit action is routed through the same request and system sleep is reported to the coordinator.
 */
package dev.talratia.app.video

import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.awt.desktop.SystemSleepEvent
import java.awt.desktop.SystemSleepListener
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.first

@Composable
fun rememberRecordingExitRequest(
    coordinator: AndroidRecordingCoordinator,
    onExit: () -> Unit,
): () -> Unit {
    val state by coordinator.state.collectAsState()
    val confirmStop = remember { mutableStateOf(false) }
    val waitingForTerminal = remember { mutableStateOf(false) }
    val recoveryExit = remember { mutableStateOf(false) }
    val currentOnExit by rememberUpdatedState(onExit)
    val request: () -> Unit = {
        if (!waitingForTerminal.value) {
            // Requests are ignored while a stop is being saved. The active check comes first, so
            // an active recording that also has a recovery file still gets the stop prompt.
            if (state.active) confirmStop.value = true
            else if (state.phase == RecordingPhase.SaveFailed || state.recoveryFile != null) recoveryExit.value = true
            else currentOnExit()
        }
    }
    // The quit handler is installed once per coordinator, so it calls through this holder to reach
    // the request built in the latest composition.
    val currentRequest by rememberUpdatedState(request)
    // Setting the flag to true starts the wait. Clearing it at the end relaunches the effect,
    // which then does nothing.
    LaunchedEffect(waitingForTerminal.value) {
        if (waitingForTerminal.value) {
            // Wait until the recording has stopped before deciding how to exit
            val terminal = coordinator.state.first { !it.active }
            waitingForTerminal.value = false
            // Here Failed also leads to the recovery dialog, while the request checks SaveFailed
            // or a non-null recoveryFile.
            if (terminal.phase == RecordingPhase.Failed || terminal.phase == RecordingPhase.SaveFailed)
                recoveryExit.value = true
            else currentOnExit()
        }
    }
    DisposableEffect(coordinator) {
        // Desktop.getDesktop can throw, for example when headless. A null desktop means neither
        // hook is installed.
        val desktop = runCatching {
            if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        }.getOrNull()
        val sleepListener = object : SystemSleepListener {
            override fun systemAboutToSleep(event: SystemSleepEvent) {
                coordinator.interruptedBySleep()
            }
            override fun systemAwoke(event: SystemSleepEvent) = Unit
        }
        // Cancel the system quit and route it through the same exit request as the UI
        val installedQuit = runCatching {
            if (desktop?.isSupported(Desktop.Action.APP_QUIT_HANDLER) == true) {
                desktop.setQuitHandler { _, response ->
                    response.cancelQuit()
                    // The system quit is always cancelled. The request is posted to the AWT event
                    // thread, and only the user's choice can then call onExit.
                    SwingUtilities.invokeLater { currentRequest() }
                }
                true
            } else false
        }.getOrDefault(false)
        val installedSleep = runCatching {
            if (desktop?.isSupported(Desktop.Action.APP_EVENT_SYSTEM_SLEEP) == true) {
                desktop.addAppEventListener(sleepListener)
                true
            } else false
        }.getOrDefault(false)
        // Only hooks that were actually installed are removed; a null quit handler restores
        // default quitting.
        onDispose {
            if (installedSleep) runCatching { desktop?.removeAppEventListener(sleepListener) }
            if (installedQuit) runCatching { desktop?.setQuitHandler(null) }
        }
    }
    if (confirmStop.value) AlertDialog(
        onDismissRequest = { confirmStop.value = false },
        confirmButton = { TextButton({ confirmStop.value = false; coordinator.stop(); waitingForTerminal.value = true }) { Text("Save and exit") } },
        dismissButton = { TextButton({ confirmStop.value = false }) { Text("Keep recording") } },
        title = { Text("Stop recording and exit?") },
        text = { Text("The video recording must be saved before the application closes.") },
    )
    if (waitingForTerminal.value) AlertDialog(
        onDismissRequest = {},
        confirmButton = { CircularProgressIndicator(strokeWidth = 2.dp) },
        title = { Text("Saving recording...") },
        text = { Text("The application will close after the MP4 is saved.") },
    )
    if (recoveryExit.value) AlertDialog(
        onDismissRequest = { recoveryExit.value = false },
        confirmButton = { TextButton({ coordinator.leaveRecoveryFile(); currentOnExit() }) { Text("Exit") } },
        dismissButton = { TextButton({ recoveryExit.value = false }) { Text("Go back") } },
        title = { Text("Recovery file not saved") },
        text = { Text("Exiting now avoids leaving this application running. The temporary recovery file can be used only with SLFB on Android.") },
    )
    return request
}
