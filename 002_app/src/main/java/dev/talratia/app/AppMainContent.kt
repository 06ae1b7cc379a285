/*
 * Composes the desktop app's main window together with its About and update dialogs, and handles
 * loading and saving the window layout, the update check and shutdown. Dialog visibility and
 * update-check progress live in remembered state that is passed to AboutDialogContent and
 * UpdateDialogContent, so either dialog can change what the other shows. A silent update check
 * starts shortly after the first composition, and any check that finds a newer version opens the
 * update dialog. Closing the window saves the window config, ends the Compose application and
 * hands adb shutdown and JVM exit to a separate thread.
 */
package dev.talratia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import dev.talratia.adb.Facade
import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.diagnostics.CrashReportingController
import dev.talratia.app.domain.model.UpdateCheckOutcome
import dev.talratia.app.domain.repository.UpdateCheckService
import dev.talratia.app.domain.usecase.GetWindowConfigUseCase
import dev.talratia.app.domain.usecase.OpenBrowserUseCase
import dev.talratia.app.domain.usecase.SaveWindowConfigUseCase

import java.awt.Desktop

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.compose.koinInject
import org.koin.core.KoinApplication
import org.koin.core.qualifier.named

internal class AppMainContent(
    private val getWindowConfig: GetWindowConfigUseCase,
    private val koinApp: KoinApplication,
    private val crashReportingController: CrashReportingController,
    private val saveWindowConfig: SaveWindowConfigUseCase,
) {
    @Composable
    operator fun invoke(applicationScope: ApplicationScope) {
        // The stored position and size are read on every recomposition, but rememberWindowState
        // applies them only when the state is first created.
        val windowStateParams = getWindowConfig.invoke()
        val state =
            rememberWindowState(position = windowStateParams.position, size = windowStateParams.size)
        val isAboutDialogOpen = remember { mutableStateOf(false) }
        val isUpdateDialogOpen = remember { mutableStateOf(false) }
        val updateCheckMessage = remember { mutableStateOf<String?>(null) }
        val isCheckingForUpdates = remember { mutableStateOf(false) }
        val availableUpdate = remember { mutableStateOf<UpdateCheckOutcome.Available?>(null) }
        // These dependencies are looked up in Koin again on each recomposition instead of being
        // remembered.
        val updateCheckService: UpdateCheckService = koinApp.koin.get()
        val openBrowser: OpenBrowserUseCase = koinApp.koin.get()
        val appDispatchers: AppDispatchers = koinApp.koin.get()
        val updateCheckScope = rememberCoroutineScope()
        // Update checks are enabled only when this literal is non-blank.
        val updateChecksEnabled = "https://updates.example/api/inst/v1/apps/snapper/manifest".isNotBlank()
        // The isCheckingForUpdates flag stops overlapping checks. Manual checks report progress,
        // an up-to-date result and failures. Automatic checks show a message only when an update
        // is available.
        fun checkForUpdates(manual: Boolean) {
            if (!updateChecksEnabled || isCheckingForUpdates.value) return
            updateCheckScope.launch {
                isCheckingForUpdates.value = true
                if (manual) {
                    updateCheckMessage.value = "Проверка обновлений..."
                }
                try {
                    // The service call runs on the io dispatcher, and the state updates that
                    // follow run in the composition scope's context.
                    when (val outcome = withContext(appDispatchers.io) { updateCheckService.check() }) {
                        UpdateCheckOutcome.UpToDate -> {
                            if (manual) {
                                updateCheckMessage.value = "Установлена актуальная версия."
                            }
                        }

                        is UpdateCheckOutcome.Available -> {
                            updateCheckMessage.value = "Доступна версия ${outcome.version}."
                            availableUpdate.value = outcome
                            isUpdateDialogOpen.value = true
                        }
                    }
                } catch (_: Throwable) {
                    if (manual) {
                        updateCheckMessage.value = "Не удалось проверить обновления."
                    }
                } finally {
                    // The flag is cleared in finally, so a later check can still run after an
                    // exception.
                    isCheckingForUpdates.value = false
                }
            }
        }

        // The key is a value computed from a constant, so this effect runs once when the
        // composable enters composition. It waits 1.5 s and then runs a silent check.
        LaunchedEffect(updateChecksEnabled) {
            if (updateChecksEnabled) {
                delay(1_500)
                checkForUpdates(manual = false)
            }
        }

        // The system About action opens the About dialog only where Desktop supports APP_ABOUT.
        // runCatching stops a missing desktop integration from breaking composition. The handler
        // is not removed on dispose.
        DisposableEffect(Unit) {
            runCatching {
                if (Desktop.isDesktopSupported()) {
                    val desktop = Desktop.getDesktop()
                    if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
                        desktop.setAboutHandler {
                            isAboutDialogOpen.value = true
                        }
                    }
                }
            }
            onDispose { }
        }


        // This single dark-mode flow is shared by the main window and both dialogs.
        val darkMode: MutableStateFlow<Boolean> = koinInject(named("darkMode"))
        val crashReportingConsent = crashReportingController.consent.collectAsState()

        // On close the window config is saved first, inside runCatching, so a failed save does not
        // block exit.
        applicationScope.Window(
            onCloseRequest = {
                // Сохраняем состояние до закрытия окна.
                runCatching { saveWindowConfig.invoke(state, darkMode.value) }

                // Останавливаем adb в фоне и принудительно завершаем JVM.
                val systemExitThread = Thread(
                    {
                        // adb is stopped on a daemon thread that gets at most 750 ms.
                        // System.exit(0) then runs either way, so a hung adb cannot keep the
                        // process alive.
                        val adbShutdownThread = Thread(
                            { runCatching { koinApp.koin.get<Facade>().terminate() } },
                            "snapper-adb-shutdown",
                        ).apply { isDaemon = true }
                        adbShutdownThread.start()
                        runCatching { adbShutdownThread.join(750) }
                        System.exit(0)
                    },
                    "snapper-app-shutdown",
                )
                systemExitThread.start()
                applicationScope.exitApplication()
            },
            state = state,
            title = "Snapper",
        ) {
            WindowContent(
                darkMode = darkMode,
                crashReportingController = crashReportingController,
                crashReportingConsent = crashReportingConsent,
            )
        }


        if (isAboutDialogOpen.value) {
            DialogWindow(
                onCloseRequest = { isAboutDialogOpen.value = false },
                title = "About Snapper"
            ) {
                // The About dialog gets the shared update state, so it can run its own check and
                // open the update dialog.
                AboutDialogContent(
                    darkMode,
                    updateChecksEnabled,
                    updateCheckScope,
                    appDispatchers,
                    updateCheckService,
                    isCheckingForUpdates,
                    updateCheckMessage,
                    availableUpdate,
                    isUpdateDialogOpen,
                    isAboutDialogOpen,
                )
            }
        }

        // The update dialog needs both a stored Available outcome and the open flag. Closing the
        // dialog clears only the flag and keeps the outcome.
        availableUpdate.value?.takeIf { isUpdateDialogOpen.value }?.let { update ->
            DialogWindow(
                onCloseRequest = { isUpdateDialogOpen.value = false },
                title = "Обновление доступно",
            ) {
                UpdateDialogContent(darkMode, update, openBrowser, isUpdateDialogOpen)
            }
        }
    }
}
