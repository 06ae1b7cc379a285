/*
 * Backs the settings screen for two areas, the ADB tool path and the Jira integration, and passes
 * crash-reporting consent straight through to its controller. Each area keeps its own state flow,
 * which the UI reads and which edit methods change in place. Save, test, connect and disconnect
 * actions run on the IO dispatcher and use runCatching, so a thrown error becomes a message with
 * isError set. The Jira actions need loadedJiraSettings, which loadJiraSettings fills in at init,
 * and each successful save or disconnect reloads it from storage.
 */
package dev.talratia.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.talratia.adb.AdbSettings
import dev.talratia.adb.AdbSettingsRepository
import dev.talratia.adb.Facade
import dev.talratia.app.diagnostics.CrashReportingController
import dev.talratia.app.domain.model.CrashReportingConsent
import dev.talratia.app.domain.model.FeatureFlag
import dev.talratia.app.domain.repository.FeatureFlagRepository
import dev.talratia.app.domain.usecase.OpenBrowserUseCase
import dev.talratia.jira.JiraIssueService
import dev.talratia.jira.JiraOAuthService
import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.usecase.GetJiraSettingsUseCase
import dev.talratia.jira.domain.usecase.SaveJiraSettingsUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SettingsViewModel(
    private val getJiraSettingsUseCase: GetJiraSettingsUseCase,
    private val saveJiraSettingsUseCase: SaveJiraSettingsUseCase,
    private val jiraIssueService: JiraIssueService,
    private val jiraOAuthService: JiraOAuthService,
    private val openBrowserUseCase: OpenBrowserUseCase,
    private val featureFlagRepository: FeatureFlagRepository,
    private val adbSettingsRepository: AdbSettingsRepository,
    private val facade: Facade,
    private val crashReportingController: CrashReportingController
) : ViewModel() {

    /**
     * Holds the ADB path being edited, together with the resolved path, availability and message
     * taken from facade.status.
     */
    private val _adbState = MutableStateFlow(AdbSettingsState())
    val adbState: StateFlow<AdbSettingsState> = _adbState.asStateFlow()

    /**
     * Written from IO coroutines and read on the caller's thread, hence volatile. It stays null
     * until the first Jira load succeeds, and while it is null the Jira actions return without
     * doing anything.
     */
    @Volatile
    private var loadedJiraSettings: JiraSettings? = null
    private val _jiraState = MutableStateFlow(JiraIntegrationSettingsState())
    val jiraState: StateFlow<JiraIntegrationSettingsState> = _jiraState.asStateFlow()
    /**
     * Not copied into local state: the controller's own flow is exposed, so any consent change
     * made through updateConsent reaches the UI from there.
     */
    val crashReportingConsent: StateFlow<CrashReportingConsent> = crashReportingController.consent

    /**
     * Both loads start during construction. The ADB load runs synchronously on the constructing
     * thread, while the Jira load may launch a coroutine.
     */
    init {
        loadAdbSettings()
        loadJiraSettings()
    }

    fun updateAdbPath(value: String) {
        // Clearing the message on every edit stops a stale save result from staying visible next
        // to the new input.
        _adbState.update { it.copy(adbPath = value, message = null) }
    }

    fun saveAdbSettings() {
        // The path is trimmed and captured before the launch, so later edits don't change what
        // this save writes.
        val path = _adbState.value.adbPath.trim()
        viewModelScope.launch(Dispatchers.IO) {
            _adbState.update { it.copy(isSaving = true, message = null) }
            runCatching {
                adbSettingsRepository.saveSettings(AdbSettings(adbPath = path))
                // Runs after the save so the bridge restart can pick up the new path. If either
                // step throws, the failure branch is taken.
                facade.restartBridge()
            }
                .onSuccess {
                    // Status is read after the restart. The UI shows the success text only when
                    // ADB is available, and otherwise shows the facade's own message.
                    facade.status.value.let { status ->
                        _adbState.update {
                            it.copy(
                                isSaving = false,
                                adbPath = path,
                                resolvedPath = status.resolvedPath,
                                isAvailable = status.isAvailable,
                                message = if (status.isAvailable) "ADB настройки сохранены" else status.message
                            )
                        }
                    }
                }
                .onFailure { error ->
                    _adbState.update {
                        it.copy(isSaving = false, message = error.message ?: "Не удалось сохранить ADB настройки")
                    }
                }
        }
    }

    fun setCrashReportingEnabled(enabled: Boolean) {
        crashReportingController.updateConsent(enabled)
    }

    fun updateBaseUrl(value: String) {
        _jiraState.update { it.copy(baseUrl = value, message = null, isError = false) }
    }

    fun updateProjectKey(value: String) {
        _jiraState.update { it.copy(projectKey = value, message = null, isError = false) }
    }

    fun updateIssueType(value: String) {
        _jiraState.update { it.copy(issueType = value, message = null, isError = false) }
    }

    fun saveJiraSettings() {
        // Unlike the other Jira actions, which return silently, this one shows an error when Pro
        // is off.
        if (!_jiraState.value.proEnabled) {
            _jiraState.update {
                it.copy(
                    message = "Jira доступна только в Pro",
                    isError = true
                )
            }
            return
        }
        val current = _jiraState.value
        // Both values are captured before the launch. The edited fields are applied on top of the
        // stored snapshot, so OAuth data is kept.
        val snapshot = loadedJiraSettings ?: return
        viewModelScope.launch(Dispatchers.IO) {
            _jiraState.update { it.copy(saving = true, message = null, isError = false) }
            runCatching {
                val settings = current.toSettingsKeepingOAuth(snapshot)
                saveJiraSettingsUseCase(settings)
                // Reloading gives later actions a snapshot that matches storage, not the in-memory
                // copy that was just built.
                loadedJiraSettings = getJiraSettingsUseCase(snapshot.localProjectId)
            }
                .onSuccess {
                    // The UI fields are normalized to mirror the save. For example, " abc "
                    // becomes "ABC" for the project key, and a blank issue type becomes "Task".
                    _jiraState.update {
                        it.copy(
                            saving = false,
                            baseUrl = current.baseUrl.trim(),
                            projectKey = current.projectKey.trim().uppercase(),
                            issueType = current.issueType.trim().ifEmpty { "Task" },
                            message = "Настройки Jira сохранены",
                            isError = false
                        )
                    }
                }
                .onFailure { error ->
                    _jiraState.update {
                        it.copy(
                            saving = false,
                            message = error.message ?: "Не удалось сохранить настройки Jira",
                            isError = true
                        )
                    }
                }
        }
    }

    fun testJiraConnection() {
        if (!_jiraState.value.proEnabled) return
        val current = _jiraState.value
        val snapshot = loadedJiraSettings ?: return
        viewModelScope.launch(Dispatchers.IO) {
            _jiraState.update { it.copy(testing = true, message = null, isError = false) }
            runCatching {
                // getOrThrow turns a failed Result into an exception, so a failed test reaches
                // onFailure. On success the user's display name is shown.
                jiraIssueService.testConnection(current.toSettingsKeepingOAuth(snapshot)).getOrThrow()
            }
                .onSuccess { user ->
                    _jiraState.update {
                        it.copy(
                            testing = false,
                            message = "Подключено: ${user.displayName}",
                            isError = false
                        )
                    }
                }
                .onFailure { error ->
                    _jiraState.update {
                        it.copy(
                            testing = false,
                            message = error.message ?: "Не удалось подключиться к Jira",
                            isError = true
                        )
                    }
                }
        }
    }

    fun connectJira() {
        if (!_jiraState.value.proEnabled) return
        val current = _jiraState.value
        val snapshot = loadedJiraSettings ?: return
        // This is checked before any coroutine starts, so a build without OAuth setup fails at
        // once with a message and the connecting flag never turns on.
        if (!jiraOAuthService.isConfigured) {
            _jiraState.update {
                it.copy(
                    message = "OAuth broker не настроен в этой сборке",
                    isError = true
                )
            }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            _jiraState.update { it.copy(connecting = true, message = "Ожидаю авторизацию в браузере…", isError = false) }
            runCatching {
                // use closes the authorization handle after the wait, whether the wait succeeds or
                // throws.
                jiraOAuthService.startAuthorization(current.baseUrl, snapshot).getOrThrow().use { authorization ->
                    openBrowserUseCase(authorization.authorizationUrl)
                    // Waiting for the browser callback blocks, so it runs cancellable
                    runInterruptible {
                        // runInterruptible lets cancelling viewModelScope interrupt the blocking
                        // wait instead of holding the IO thread.
                        jiraOAuthService.awaitAuthorization(authorization).getOrThrow()
                    }
                }
            }.onSuccess { settings ->
                loadedJiraSettings = settings
                // Only the connection fields and the base URL come from the returned settings. The
                // project key and issue type being edited are left alone.
                _jiraState.update {
                    it.copy(
                        connecting = false,
                        baseUrl = settings.baseUrl,
                        connected = settings.isConnected,
                        accountName = settings.accountName,
                        cloudId = settings.cloudId,
                        message = "Jira подключена: ${settings.accountName}",
                        isError = false
                    )
                }
            }.onFailure { error ->
                _jiraState.update {
                    it.copy(
                        connecting = false,
                        message = error.message ?: "Не удалось подключить Jira",
                        isError = true
                    )
                }
            }
        }
    }

    fun disconnectJira() {
        if (!_jiraState.value.proEnabled) return
        val snapshot = loadedJiraSettings ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // Disconnect has no flag of its own and reuses the saving flag.
            _jiraState.update { it.copy(saving = true, message = null, isError = false) }
            runCatching {
                jiraOAuthService.disconnect(snapshot)
                loadedJiraSettings = getJiraSettingsUseCase(snapshot.localProjectId)
            }.onSuccess {
                _jiraState.update {
                    it.copy(
                        saving = false,
                        connected = false,
                        accountName = "",
                        cloudId = "",
                        message = "Jira отключена локально",
                        isError = false
                    )
                }
            }.onFailure { error ->
                val actual = runCatching { getJiraSettingsUseCase(snapshot.localProjectId) }.getOrNull()
                if (actual != null) loadedJiraSettings = actual
                _jiraState.update {
                    it.copy(
                        saving = false,
                        connected = actual?.isConnected ?: it.connected,
                        accountName = actual?.accountName ?: it.accountName,
                        cloudId = actual?.cloudId ?: it.cloudId,
                        message = error.message ?: "Не удалось отключить Jira",
                        isError = true
                    )
                }
            }
        }
    }

    private fun loadJiraSettings() {
        // When the feature flag is off, the whole state is replaced with an error state and no
        // load starts. proEnabled then stays false, which blocks every Jira action.
        if (!featureFlagRepository.isEnabled(FeatureFlag.JIRA)) {
            _jiraState.value = JiraIntegrationSettingsState(
                proEnabled = false,
                message = "Jira доступна только в Pro",
                isError = true
            )
            return
        }
        // Sets proEnabled and loading before the async read so the UI can show progress.
        _jiraState.value = JiraIntegrationSettingsState(proEnabled = true, loading = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Called with no project id, unlike the reloads, which pass
                // snapshot.localProjectId.
                getJiraSettingsUseCase()
            }.onSuccess { settings ->
                loadedJiraSettings = settings
                // Builds a fresh state instead of copying, so loading and any earlier message take
                // the constructor defaults. configured records whether the OAuth broker is set up
                // in this build.
                _jiraState.value = JiraIntegrationSettingsState(
                    baseUrl = settings.baseUrl,
                    connected = settings.isConnected,
                    accountName = settings.accountName,
                    cloudId = settings.cloudId,
                    projectKey = settings.projectKey,
                    issueType = settings.issueType,
                    configured = jiraOAuthService.isConfigured,
                    proEnabled = true
                )
            }.onFailure { error ->
                _jiraState.update {
                    // proEnabled stays true here, but loadedJiraSettings stays null, so the Jira
                    // actions still return early.
                    it.copy(
                        loading = false,
                        message = error.message ?: "Не удалось открыть системное хранилище credentials",
                        isError = true
                    )
                }
            }
        }
    }

    // Applies the edited fields on top of the stored settings, leaving the OAuth data as stored
    private fun JiraIntegrationSettingsState.toSettingsKeepingOAuth(stored: JiraSettings): JiraSettings {
        return stored.copy(
            baseUrl = baseUrl.trim(),
            projectKey = projectKey.trim(),
            issueType = issueType.trim().ifEmpty { "Task" }
        )
    }

    private fun loadAdbSettings() {
        // Runs synchronously during init on the constructing thread, reading the stored path and
        // the facade's current status at that moment.
        val current = adbSettingsRepository.getSettings()
        val status = facade.status.value
        _adbState.value = AdbSettingsState(
            adbPath = current.adbPath,
            resolvedPath = status.resolvedPath,
            isAvailable = status.isAvailable,
            message = status.message
        )
    }
}
