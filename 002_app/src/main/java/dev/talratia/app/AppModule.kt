/*
 * Builds the Koin dependency graph for the desktop app and binds each domain interface to its
 * concrete implementation. Services and use cases shared by the whole app are singles, while
 * capture, markup, document and UI coordinators are factories, so each consumer gets fresh
 * instances. The view models are assembled from both kinds. A named dark-mode state flow is the
 * one piece of mutable state shared through the graph: the window-config use case and every main
 * UI coordinator receive the same flow. Koin resolves definitions when they are requested, so
 * their order in this block does not matter.
 */
package dev.talratia.app

import dev.talratia.adb.AdbSettingsRepository
import dev.talratia.adb.Facade
import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.data.repository.AwtDesktopDialogService
import dev.talratia.app.data.repository.BuildConfigFeatureFlagRepository
import dev.talratia.app.data.repository.CrashReportingConsentRepository
import dev.talratia.app.data.repository.HttpUpdateCheckService
import dev.talratia.app.data.repository.ImageIoFileDecoder
import dev.talratia.app.data.repository.WindowConfigRepositoryImpl
import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.diagnostics.CrashReportingClient
import dev.talratia.app.diagnostics.CrashReportingController
import dev.talratia.app.diagnostics.SentryCrashReportingClient
import dev.talratia.app.domain.repository.DesktopDialogService
import dev.talratia.app.domain.repository.FeatureFlagRepository
import dev.talratia.app.domain.repository.ImageFileDecoder
import dev.talratia.app.domain.repository.UpdateCheckService
import dev.talratia.app.domain.repository.WindowConfigRepository
import dev.talratia.app.domain.usecase.ClipboardUseCase
import dev.talratia.app.domain.usecase.DesktopRegionCaptureUseCase
import dev.talratia.app.domain.usecase.GetWindowConfigUseCase
import dev.talratia.app.domain.usecase.OpenBrowserUseCase
import dev.talratia.app.domain.usecase.OpenFolderUseCase
import dev.talratia.app.domain.usecase.RenderImageUseCase
import dev.talratia.app.domain.usecase.SaveImageWithMarkupUseCase
import dev.talratia.app.domain.usecase.SaveWindowConfigUseCase
import dev.talratia.app.domain.usecase.ShareFileUseCase
import dev.talratia.app.mcp.McpStatePublisher
import dev.talratia.app.mcp.SnapperMcpStateStore
import dev.talratia.app.ui.main.CaptureCoordinator
import dev.talratia.app.ui.main.ImageDocumentCoordinator
import dev.talratia.app.ui.main.JiraCoordinator
import dev.talratia.app.ui.main.MainJiraEvidenceSource
import dev.talratia.app.ui.main.MainUiCoordinator
import dev.talratia.app.ui.main.MainViewModel
import dev.talratia.app.ui.main.MarkupSession
import dev.talratia.app.ui.main.WorkspaceViewModel
import dev.talratia.app.ui.settings.SettingsViewModel
import dev.talratia.jira.JiraIssueService
import dev.talratia.jira.JiraOAuthService
import dev.talratia.jira.domain.usecase.GetJiraSettingsUseCase
import dev.talratia.jira.domain.usecase.SaveJiraSettingsUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.module.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appModule = module {
    single<WindowConfigRepository> { WindowConfigRepositoryImpl() }
    // The second argument is the shared dark-mode flow declared further down; since it is a
    // single, this use case and every MainUiCoordinator hold the same flow and see each other's
    // writes.
    single { GetWindowConfigUseCase(get(), get(named("darkMode"))) }

    single { RenderImageUseCase() }
    single { DesktopRegionCaptureUseCase() }

    // As a single, this store is one instance for the whole process, even though the coordinators
    // built below are recreated for each request.
    single { SnapperMcpStateStore(get()) }
    single { ClipboardUseCase(get()) }
    single { OpenFolderUseCase() }
    single { OpenBrowserUseCase() }
    single { ShareFileUseCase() }
    single { AppDispatchers() }
    single<DesktopDialogService> { AwtDesktopDialogService() }
    single<ImageFileDecoder> { ImageIoFileDecoder() }
    // The update checker compares a fixed current-version string against a remote manifest feed,
    // with SSL verification left enabled.
    single<UpdateCheckService> {
        HttpUpdateCheckService(
            currentVersion = "1.0.3",
            feedUrl = "https://updates.example/api/inst/v1/apps/snapper/manifest",
            disableSslVerification = false,
        )
    }

    // Capture and markup state is per window: factories give each request
    // a new instance.
    factory { CaptureCoordinator(get(), get()) }
    factory { MarkupSession() }
    // Each resolution creates a new publisher and coordinator, so one main view model's dispatch
    // work and UI state stay separate from another's.
    factory { McpStatePublisher(get(), get<AppDispatchers>()) }
    factory { MainUiCoordinator(get(named("darkMode")), get(), get<AppDispatchers>()) }
    factory {
        ImageDocumentCoordinator(
            repository = get(),
            decoder = get(),
            saveImageWithMarkupUseCase = get(),
            clipboardUseCase = get(),
            openFolderUseCase = get(),
            shareFileUseCase = get(),
            renderImageUseCase = get(),
            io = get<AppDispatchers>(),
        )
    }
    single { SaveImageWithMarkupUseCase(get()) }
    single { SaveWindowConfigUseCase(get()) }
    single { WorkspaceRepository() }
    single { CrashReportingConsentRepository() }
    single<CrashReportingClient> { SentryCrashReportingClient() }
    single { CrashReportingController(get(), get()) }
    single<FeatureFlagRepository> { BuildConfigFeatureFlagRepository() }
    // The flow starts at true, so dark mode is on until something writes false. The qualifier is
    // needed because this flow is requested by name rather than by its bare MutableStateFlow type.
    single(named("darkMode")) { MutableStateFlow(true) }
    // The document coordinator and markup session are factories, so each get() would create a new
    // instance. Resolving them once into locals passes the same pair to MainViewModel and to the
    // Jira evidence source. That way a Jira attachment reads the image and markup the user is
    // actually editing, not empty copies.
    viewModel {
        val imageDoc = get<ImageDocumentCoordinator>()
        val markup = get<MarkupSession>()
        // JiraCoordinator is built inline and not registered, so it belongs to this one view model
        // only.
        MainViewModel(
            captureCoordinator = get(),
            imageDocumentCoordinator = imageDoc,
            markupSession = markup,
            stateStorePublisher = get(),
            jiraCoordinator = JiraCoordinator(
                jiraIssueService = get(),
                getJiraSettingsUseCase = get(),
                featureFlagRepository = get(),
                dialogService = get(),
                evidenceSource = MainJiraEvidenceSource(imageDoc, markup),
                io = get<AppDispatchers>(),
            ),
            uiCoordinator = get<MainUiCoordinator>(),
        )
    }
    // The crash-reporting controller injected here is a single, so consent changes made in
    // settings reach the same controller used everywhere else.
    viewModel {
        SettingsViewModel(
            getJiraSettingsUseCase = get(),
            saveJiraSettingsUseCase = get(),
            jiraIssueService = get(),
            jiraOAuthService = get(),
            openBrowserUseCase = get(),
            featureFlagRepository = get(),
            adbSettingsRepository = get<AdbSettingsRepository>(),
            adbFacade = get<Facade>(),
            crashReportingController = get<CrashReportingController>(),
        )
    }
    // Every workspace view model wraps the one shared WorkspaceRepository.
    viewModel { WorkspaceViewModel(get<WorkspaceRepository>()) }
}
