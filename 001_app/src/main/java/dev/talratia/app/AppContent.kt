/*
 * Wires the main window's composition to app-level state. It builds the exit request, which checks
 * for a recording first, and publishes it through requestClose. It opens the update dialog when a
 * check yields an offer, draws the navigation graph, and shows the crash-reporting consent dialog
 * until consent is decided. Leaving the app here ends in finishApplication, which is passed as the
 * final step of the exit request.
 */
package dev.talratia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import dev.talratia.app.diagnostics.CrashReportingController
import dev.talratia.app.domain.model.CrashReportingConsent
import dev.talratia.app.domain.usecase.SaveWindowConfigUseCase
import dev.talratia.app.ui.diagnostics.CrashReportingConsentDialog
import dev.talratia.app.ui.navigation.AppNavGraph
import dev.talratia.app.update.UpdateState
import dev.talratia.app.video.AndroidRecordingCoordinator
import dev.talratia.app.video.rememberRecordingExitRequest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.KoinApplication

/**
 * The main window's content: the screens, the crash-report question while it is unanswered, and
 * the close request, which asks before leaving a recording and then leaves through the one exit
 * path.
 */
@Composable
internal fun appContent(
    recorder: AndroidRecordingCoordinator,
    updateUiState: State<UpdateState>,
    applicationScope: ApplicationScope,
    saveWindowConfig: SaveWindowConfigUseCase,
    windowState: WindowState,
    darkMode: MutableStateFlow<Boolean>,
    koinApp: KoinApplication,
    requestClose: AtomicReference<() -> Unit>,
    crashReportingController: CrashReportingController,
    canCheckForUpdates: Boolean,
    isUpdateDialogOpen: MutableState<Boolean>,
    crashReportingConsent: State<CrashReportingConsent>,
) {
    val exitRequest = rememberRecordingExitRequest(recorder) {
        finishApplication(applicationScope, saveWindowConfig, windowState, darkMode, koinApp)
    }
    // SideEffect runs after every successful composition, so code outside Compose that reads
    // requestClose always gets the request from the latest composition.
    SideEffect { requestClose.set(exitRequest) }

    // A check that offers an update opens the update dialog.
    val offer = updateUiState.value.offer
    // Keyed on the offer, so the dialog opens once per new offer and not on every recomposition. A
    // null offer or disabled checks leave the flag untouched, so this effect never closes the
    // dialog.
    LaunchedEffect(offer) {
        if (canCheckForUpdates && offer != null) isUpdateDialogOpen.value = true
    }

    AppNavGraph(updateGate = koinApp.koin.get())

    // The dialog stays composed while consent reads UNDECIDED. Its two buttons report true or
    // false to the controller.
    if (crashReportingConsent.value == CrashReportingConsent.UNDECIDED) {
        CrashReportingConsentDialog(
            onAllow = { crashReportingController.updateConsent(true) },
            onDecline = { crashReportingController.updateConsent(false) },
        )
    }
}
