/*
 * Starts the desktop app: it builds the Koin container, starts crash reporting if the user
 * consented, then runs the Compose application with a main window, an optional About window and an
 * optional update dialog. Window geometry, the dark-mode flow, the recording state and update
 * state are held at application level and passed into the windows. Update checks run in a loop for
 * as long as a manifest URL is configured. Every exit path that goes through finishApplication
 * saves the window config, stops ADB with a bounded wait and then ends the JVM itself.
 */
package dev.talratia.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import dev.talratia.adb.Facade
import dev.talratia.adb.adbModule
import dev.talratia.app.diagnostics.CrashReportingController
import dev.talratia.app.domain.usecase.GetWindowConfigUseCase
import dev.talratia.app.domain.usecase.OpenBrowserUseCase
import dev.talratia.app.domain.usecase.SaveWindowConfigUseCase
import dev.talratia.app.ui.window.KeepWindowOnScreen
import dev.talratia.app.update.MacUpdateInstaller
import dev.talratia.app.update.UpdateCoordinator
import dev.talratia.app.update.UpdateDownloader
import dev.talratia.app.update.UpdatePhase
import dev.talratia.app.update.UpdateRestartGate
import dev.talratia.app.update.UpdateDialog
import dev.talratia.app.video.AndroidRecordingCoordinator
import dev.talratia.app.video.RecordingPhase
import dev.talratia.app.video.videoTime
import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.jira.jiraModule
import dev.talratia.uikit.MacTheme
import java.awt.Desktop
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.compose.KoinContext
import org.koin.compose.koinInject
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named

fun main() {
    // Имя приложения на macOS.
    System.setProperty("apple.awt.application.name", "Snapper")

    // The Jira module gets a lambda rather than a value, so it reads the current project id from
    // WorkspaceRepository each time the lambda runs.
    val koinApp = startKoin {
        modules(appModule, adbModule, jiraModule("") { get<WorkspaceRepository>().currentProjectId() })
    }

    // These three are resolved before the Compose application starts, so crash reporting is
    // already active while the first window is being built.
    val rootScope = koinApp.koin.scopeRegistry.rootScope
    val getWindowConfig = rootScope.get<GetWindowConfigUseCase>()
    val saveWindowConfig = rootScope.get<SaveWindowConfigUseCase>()
    val crashReportingController = rootScope.get<CrashReportingController>()

    crashReportingController.startIfConsented()

    // With exitProcessOnExit = false, leaving the Compose application does not end the JVM;
    // finishApplication's worker thread calls exitProcess after ADB has been stopped.
    application(exitProcessOnExit = false) {
        val applicationScope = this
        // The saved config is read once, and only its position and size seed the window state;
        // later moves live in windowState.
        val initial = remember { getWindowConfig() }
        val windowState = rememberWindowState(position = initial.position, size = initial.size)
        KeepWindowOnScreen(windowState, koinApp.koin.scopeRegistry.rootScope.get())

        // «О программе» — системный пункт меню macOS; видимость диалога хранится здесь.
        val isAboutDialogOpen = remember { mutableStateOf(false) }

        // Видимость диалога обновления хранится здесь, чтобы её могли менять
        // и основное окно, и окно «О программе».
        val isUpdateDialogOpen = remember { mutableStateOf(false) }
        val openBrowser = koinApp.koin.scopeRegistry.rootScope.get<OpenBrowserUseCase>()
        // The coordinator's scope belongs to the application composition, so its coroutines are
        // cancelled when the application leaves composition.
        val updateCheckScope = rememberCoroutineScope(); val appUpdates = remember { UpdateCoordinator(koinApp.koin.scopeRegistry.rootScope.get(), UpdateDownloader(), MacUpdateInstaller(BuildConfig.APP_VERSION, BuildConfig.APP_BUILD_NUMBER), updateCheckScope) }
        val updateUiState = appUpdates.state.collectAsState()
        // A blank manifest URL turns off the periodic check, and the same flag is passed to the
        // main content and the About window.
        val canCheckForUpdates = BuildConfig.UPDATE_MANIFEST_URL.isNotBlank()
        // The delay is 6 × 60 × 60 × 1000 = 21,600,000 ms; when the flag is false the body returns
        // at once and no check is made.
        LaunchedEffect(canCheckForUpdates) {
            // Периодическая фоновая проверка раз в 6 часов.
            while (canCheckForUpdates) { appUpdates.check(); delay(6 * 60 * 60 * 1000) }
        }
        // runCatching absorbs failures on platforms where the Desktop API throws, and the empty
        // onDispose leaves the About handler registered.
        DisposableEffect(Unit) {
            runCatching {
                if (Desktop.isDesktopSupported()) {
                    val d = Desktop.getDesktop()
                    if (d.isSupported(Desktop.Action.APP_ABOUT)) {
                        d.setAboutHandler { isAboutDialogOpen.value = true }
                    }
                }
            }
            onDispose {}
        }

        // Тема (тёмная/светлая) — настройка всего приложения из Koin.
        val darkMode: MutableStateFlow<Boolean> = koinInject(named("darkMode"))
        // Согласие на отправку crash reports.
        val crashReportingConsent = crashReportingController.consent.collectAsState()

        val recorder = koinApp.koin.scopeRegistry.rootScope.get<AndroidRecordingCoordinator>()
        val recording = recorder.state.collectAsState()

        // The window's close request calls whatever lambda is stored here; it starts as an empty
        // lambda, so closing does nothing until another one is set.
        val requestClose = remember { AtomicReference<() -> Unit>({}) }
        // Во время активной записи показываем её состояние и длительность в заголовке окна.
        val title = if (recording.value.active) {
            // Any active phase other than Recording gets the second label, so a title reads
            // "Snapper · REC " followed by videoTime of the duration.
            val label = if (recording.value.phase == RecordingPhase.Recording) "REC" else "Запись"
            "Snapper · $label ${videoTime(recording.value.durationUs)}"
        } else "Snapper"
        Window(
            onCloseRequest = { requestClose.get().invoke() },
            state = windowState,
            title = title,
        ) {
            KoinContext {
                // The system theme is only the initial value for collectAsState; after that the
                // flow's value decides the theme.
                val dark by darkMode.collectAsState(isSystemInDarkTheme())
                MacTheme(dark) {
                    appContent(
                        recorder,
                        updateUiState,
                        applicationScope,
                        saveWindowConfig,
                        windowState,
                        darkMode,
                        koinApp,
                        requestClose,
                        crashReportingController,
                        canCheckForUpdates,
                        isUpdateDialogOpen,
                        crashReportingConsent,
                    )
                }
            }
        }

        // Отдельное окно «О программе».
        if (isAboutDialogOpen.value) {
            // This window is outside the main window's content, so it has to read darkMode and
            // apply MacTheme on its own.
            DialogWindow(
                onCloseRequest = { isAboutDialogOpen.value = false },
                title = "About Snapper",
                resizable = false,
            ) {
                val dark by darkMode.collectAsState(isSystemInDarkTheme())
                MacTheme(dark) { aboutDialogContent(canCheckForUpdates, appUpdates, isUpdateDialogOpen, isAboutDialogOpen) }
            }
        }
        if (isUpdateDialogOpen.value) {
            // Dismissal is ignored while the phase is Installing, so the dialog stays open during
            // installation.
            val dismissUpdate = remember(updateUiState) { { if (updateUiState.value.phase != UpdatePhase.Installing) isUpdateDialogOpen.value = false } }
            // The dialog's manual check passes true, while the background loop calls check() with
            // no argument.
            val checkUpdates = remember(appUpdates) { { appUpdates.check(true) } }
            val cancelDownload = remember(appUpdates) { appUpdates::cancelDownload }
            val installUpdate = remember(appUpdates, koinApp, applicationScope, saveWindowConfig, windowState, darkMode) {
                {
                    // install receives the restart gate's prepare function and a callback that
                    // runs the shared exit path.
                    appUpdates.install(koinApp.koin.scopeRegistry.rootScope.get<UpdateRestartGate>()::prepare) {
                        finishApplication(applicationScope, saveWindowConfig, windowState, darkMode, koinApp)
                    }
                }
            }
            // Nothing happens when there is no offer; the trailing Unit gives the lambda a Unit
            // result.
            val openDownload = remember(updateUiState, openBrowser) { { updateUiState.value.offer?.let { openBrowser(it.downloadUrl) }; Unit } }
            UpdateDialog(updateUiState.value, dismissUpdate, checkUpdates, cancelDownload, installUpdate, openDownload, darkMode.collectAsState(isSystemInDarkTheme()).value)
        }
    }
}

/**
 * One central exit path. Saves the window config, then stops ADB on a short-lived daemon thread
 * (waiting at most 750 ms) and terminates the process, while Compose is released through [exitApplication].
 */
internal fun finishApplication(
    applicationScope: ApplicationScope,
    saveWindowConfig: SaveWindowConfigUseCase,
    windowState: WindowState,
    darkMode: MutableStateFlow<Boolean>,
    koinApp: KoinApplication,
) {
    // A failure while saving is swallowed so that shutdown still continues.
    runCatching { saveWindowConfig(windowState, darkMode.value) }
    val worker = Thread({
        // A hung terminate cannot hold up the exit: join waits at most 750 ms, then exitProcess(0)
        // runs whether or not ADB has finished.
        val adbShutdown = Thread({ runCatching { koinApp.koin.scopeRegistry.rootScope.get<Facade>().terminate() } }, "snapper-adb-shutdown")
        adbShutdown.isDaemon = true; adbShutdown.start(); runCatching { adbShutdown.join(750) }
        exitProcess(0)
    }, "snapper-app-shutdown")
    worker.start()
    // This call does not wait for the worker, so Compose is torn down at the same time as the ADB
    // shutdown.
    applicationScope.exitApplication()
}
