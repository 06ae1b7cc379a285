/*
 * Wires the desktop app's object graph with Koin, so each constructor receives its collaborators
 * by type. Definitions registered with single are created once and shared, factory ones are built
 * anew on every resolution, and viewModel ones follow Koin's view-model lifecycle. Lookups happen
 * lazily when an object is requested, so declaration order inside the module does not matter. A
 * shared flag under the "darkMode" qualifier links window configuration and the main UI
 * coordinator, and the main view model assembles its Jira coordinator around shared document and
 * markup instances.
 */
package dev.talratia.app

import dev.talratia.adb.AdbSettingsRepository
import dev.talratia.adb.Facade
import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.data.repository.AwtDesktopDialogService
import dev.talratia.app.data.repository.AwtDisplayWorkAreaProvider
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
import dev.talratia.app.domain.repository.DisplayWorkAreaProvider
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
import dev.talratia.app.ui.main.JiraEvidenceSource
import dev.talratia.app.ui.main.MainJiraEvidenceSource
import dev.talratia.app.ui.main.MainUiCoordinator
import dev.talratia.app.ui.main.MainViewModel
import dev.talratia.app.ui.main.MarkupSession
import dev.talratia.app.ui.main.WorkspaceViewModel
import dev.talratia.app.ui.settings.SettingsViewModel
import dev.talratia.app.update.UpdateRestartGate
import dev.talratia.app.video.AndroidRecordingCoordinator
import dev.talratia.app.video.AvFoundationVideoBackend
import dev.talratia.app.video.VideoAssetRepository
import dev.talratia.app.video.VideoBackend
import dev.talratia.app.video.VideoImportCoordinator
import dev.talratia.jira.JiraIssueService
import dev.talratia.jira.JiraOAuthService
import dev.talratia.jira.domain.usecase.GetJiraSettingsUseCase
import dev.talratia.jira.domain.usecase.SaveJiraSettingsUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.module.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

// ============ Коин: граф зависимостей приложения ============

val appModule = module {
    single<DisplayWorkAreaProvider> { AwtDisplayWorkAreaProvider() }
    single<WindowConfigRepository> { WindowConfigRepositoryImpl() }
    // Arguments resolve by position. The middle one needs the "darkMode" qualifier because the
    // only MutableStateFlow<Boolean> in this module is registered under that name.
    single { GetWindowConfigUseCase(get(), get(named("darkMode")), get()) }
    single { RenderImageUseCase() }
    single { DesktopRegionCaptureUseCase() }
    // The store is a singleton while McpStatePublisher below is a factory, so every publisher
    // instance writes into this one store.
    single { SnapperMcpStateStore(get()) }
    single { ClipboardUseCase(get()) }
    single { OpenFolderUseCase() }
    single { OpenBrowserUseCase() }
    single { ShareFileUseCase() }
    single { AppDispatchers() }
    single<DesktopDialogService> { AwtDesktopDialogService() }
    single<ImageFileDecoder> { ImageIoFileDecoder() }
    single { UpdateRestartGate() }
    // When the JVM system property snapper.updateManifestUrl is set, it replaces the built-in
    // manifest URL. The version and the insecure-HTTP switch always come from BuildConfig.
    single<UpdateCheckService> {
        HttpUpdateCheckService(
            currentVersion = BuildConfig.APP_VERSION,
            manifestUrl = System.getProperty("snapper.updateManifestUrl", BuildConfig.UPDATE_MANIFEST_URL),
            allowInsecureHttp = BuildConfig.ALLOW_INSECURE_UPDATE_MANIFEST,
        )
    }
    // Coordinators and the markup session are factories, so each consumer gets its own instance
    // with its own state. Sharing one means resolving it once and passing it on, as the
    // MainViewModel block does.
    factory { CaptureCoordinator(facade = get(), regionCaptureUseCase = get()) }
    factory { MarkupSession() }
    factory { McpStatePublisher(stateStore = get(), appDispatchers = get()) }
    factory {
        MainUiCoordinator(
            darkMode = get(named("darkMode")),
            desktopDialogService = get(),
            appDispatchers = get(),
        )
    }
    single<VideoBackend> { AvFoundationVideoBackend() }
    // The root lambda asks WorkspaceRepository for its work directory on every call. Each
    // repository therefore follows the current workspace rather than the directory at creation
    // time.
    factory {
        VideoAssetRepository(
            root = { get<WorkspaceRepository>().workDir() },
            backend = get(),
        )
    }
    single { AndroidRecordingCoordinator(repository = get()) }
    // After an import, onWorkspaceChanged calls refresh on the singleton WorkspaceRepository.
    // workDir is likewise read through a lambda at the moment it is needed.
    factory {
        VideoImportCoordinator(
            backend = get(),
            repository = get(),
            workDir = { get<WorkspaceRepository>().workDir() },
            dialogs = get(),
            dispatchers = get(),
            onWorkspaceChanged = { get<WorkspaceRepository>().refresh() },
        )
    }
    factory {
        ImageDocumentCoordinator(
            workspaceRepository = get(),
            imageFileDecoder = get(),
            saveImageWithMarkupUseCase = get(),
            clipboardUseCase = get(),
            openFolderUseCase = get(),
            shareFileUseCase = get(),
            renderImageUseCase = get(),
            appDispatchers = get(),
        )
    }
    // This is declared after the ImageDocumentCoordinator factory that depends on it. That works
    // because Koin only looks up definitions when the factory actually runs.
    single { SaveImageWithMarkupUseCase(get()) }
    single { SaveWindowConfigUseCase(get()) }
    single { WorkspaceRepository() }
    single { CrashReportingConsentRepository() }
    single<CrashReportingClient> { SentryCrashReportingClient() }
    single { CrashReportingController(get(), get()) }
    single<FeatureFlagRepository> { BuildConfigFeatureFlagRepository() }
    // The flow starts at true. As a single, it is the same flow for GetWindowConfigUseCase and for
    // every MainUiCoordinator, so a change made through one is seen by all.
    single<MutableStateFlow<Boolean>>(named("darkMode")) { MutableStateFlow(true) }
    // JiraCoordinator and its evidence source are built inline rather than registered, so they
    // exist only inside this view model. The currentProjectId lambda queries the workspace each
    // time it is invoked.
    viewModel {
        // Both types are factories, so each is resolved once into a local. This lets MainViewModel
        // and MainJiraEvidenceSource see the same document and markup; a second get() would give
        // the evidence source separate instances.
        val imageDocumentCoordinator = get<ImageDocumentCoordinator>()
        val markupSession = get<MarkupSession>()
        MainViewModel(
            captureCoordinator = get(),
            imageDocumentCoordinator = imageDocumentCoordinator,
            markupSession = markupSession,
            mcpStatePublisher = get(),
            jiraCoordinator = JiraCoordinator(
                jiraIssueService = get(),
                getJiraSettingsUseCase = get(),
                featureFlagRepository = get(),
                desktopDialogService = get(),
                evidenceSource = MainJiraEvidenceSource(
                    imageDocumentCoordinator = imageDocumentCoordinator,
                    markupSession = markupSession,
                ),
                appDispatchers = get(),
                currentProjectId = { get<WorkspaceRepository>().currentProjectId() },
            ),
            mainUiCoordinator = get(),
            videoImportCoordinator = get(),
            androidRecordingCoordinator = get(),
        )
    }
    // Each get() infers its type from the matching SettingsViewModel constructor parameter. The
    // count of calls must equal the parameter count, and every parameter type needs a definition.
    viewModel { SettingsViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    viewModel { WorkspaceViewModel(get()) }
}
