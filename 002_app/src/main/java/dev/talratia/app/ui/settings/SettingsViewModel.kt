/*
 * Backs a settings screen with two separate editable states, one for the ADB executable path and
 * one for the Jira integration. Each is exposed as a read-only StateFlow over a private
 * MutableStateFlow, and crash-reporting consent is passed straight through from its controller.
 * Both states are loaded in init. Field edits only change the state. Save, test, connect and
 * disconnect take a snapshot of the current state, run their work on Dispatchers.IO inside
 * runCatching, set a busy flag first and write a status message last. Every Jira action except the
 * field edits is gated by proEnabled, which is decided once, when the Jira state is loaded.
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * All collaborators arrive through the constructor, so the ViewModel keeps no storage of its own
 * beyond the two state flows. Every state change goes through update or a whole replacement of the
 * value.
 */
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
     * Starts from the state's defaults, but loadAdbSettings replaces it synchronously during init,
     * so a collector that attaches after construction already sees the loaded path and bridge
     * status.
     */
    private val _adbState = MutableStateFlow(AdbSettingsState())
    val adbState: StateFlow<AdbSettingsState> = _adbState.asStateFlow()

    /**
     * Replaced synchronously in init by either the non-Pro state or a loading state; the stored
     * settings arrive later from a coroutine.
     */
    private val _jiraState = MutableStateFlow(JiraIntegrationSettingsState())
    val jiraState: StateFlow<JiraIntegrationSettingsState> = _jiraState.asStateFlow()
    /**
     * Not copied into local state: the screen observes the controller's flow directly, and
     * setCrashReportingEnabled writes back through the same controller.
     */
    val crashReportingConsent: StateFlow<CrashReportingConsent> = crashReportingController.consent

    /**
     * ADB settings finish loading here, while Jira settings only start loading and complete
     * asynchronously.
     */
    init {
        loadAdbSettings()
        loadJiraSettings()
    }

    /**
     * Clears the status message on every edit, so an earlier save result is not shown next to a
     * changed path. Nothing is persisted until saveAdbSettings runs.
     */
    fun updateAdbPath(value: String) {
        _adbState.update { current -> current.copy(adbPath = value, statusMessage = null) }
    }

    fun saveAdbSettings() {
        // Trimmed and captured before the launch, so edits made during the save do not change what
        // is saved; for example, "  /opt/adb " is saved as "/opt/adb".
        val adbPath = _adbState.value.adbPath.trim()
        viewModelScope.launch(Dispatchers.IO) {
            _adbState.update { current -> current.copy(isSaving = true, statusMessage = null) }
            // Saving and restarting the bridge share one runCatching. A failure in either step
            // goes to onFailure, which leaves the earlier resolvedPath and isAvailable untouched.
            runCatching {
                adbSettingsRepository.saveSettings(AdbSettings(adbPath = adbPath))
                facade.restartBridge()
            }.onSuccess {
                // Read after restartBridge returns, so the success branch reports whatever status
                // the facade holds at that moment. When the bridge is unavailable, the facade's
                // own message replaces the saved confirmation.
                val bridgeStatus = facade.status.value
                _adbState.update { current ->
                    current.copy(
                        adbPath = adbPath,
                        isSaving = false,
                        resolvedPath = bridgeStatus.resolvedPath,
                        isAvailable = bridgeStatus.isAvailable,
                        statusMessage = if (bridgeStatus.isAvailable) {
                            "ADB настройки сохранены"
                        } else {
                            bridgeStatus.message
                        }
                    )
                }
            }.onFailure { error ->
                _adbState.update { current ->
                    current.copy(
                        isSaving = false,
                        statusMessage = error.message ?: "Не удалось сохранить ADB настройки"
                    )
                }
            }
        }
    }

    /**
     * Delegates entirely to the controller; the change reaches the UI through
     * crashReportingConsent, not through either local state.
     */
    fun setCrashReportingEnabled(enabled: Boolean) {
        crashReportingController.updateConsent(enabled)
    }

    /**
     * Like the other two Jira field setters, this clears both statusMessage and isError, so an old
     * error disappears as soon as a field is edited.
     */
    fun updateBaseUrl(value: String) {
        _jiraState.update { current -> current.copy(baseUrl = value, statusMessage = null, isError = false) }
    }

    fun updateProjectKey(value: String) {
        _jiraState.update { current -> current.copy(projectKey = value, statusMessage = null, isError = false) }
    }

    fun updateIssueType(value: String) {
        _jiraState.update { current -> current.copy(issueType = value, statusMessage = null, isError = false) }
    }

    fun saveJiraSettings() {
        // Saving reports an error message when Pro is off, whereas test, connect and disconnect
        // return silently.
        if (!_jiraState.value.proEnabled) {
            _jiraState.update { current ->
                current.copy(statusMessage = "Jira доступна только в Pro", isError = true)
            }
            return
        }

        // Snapshot taken before the launch. On success, the normalized values from this snapshot
        // are written back, replacing anything typed while the save ran.
        val currentState = _jiraState.value
        viewModelScope.launch(Dispatchers.IO) {
            _jiraState.update { current -> current.copy(isSaving = true, statusMessage = null, isError = false) }
            runCatching {
                // toSettingsKeepingOAuth reads the stored settings inside runCatching, so a
                // failure to read credentials is reported the same way as a failed save.
                saveJiraSettingsUseCase(currentState.toSettingsKeepingOAuth())
            }.onSuccess {
                // Repeats the trimming and the issue-type default of toSettingsKeepingOAuth, and
                // also uppercases the project key shown on screen, so " abc " becomes "ABC". It
                // clears isLoading as well.
                _jiraState.update { current ->
                    current.copy(
                        isLoading = false,
                        isSaving = false,
                        baseUrl = currentState.baseUrl.trim(),
                        projectKey = currentState.projectKey.trim().uppercase(),
                        issueType = currentState.issueType.ifBlankIssueType(),
                        statusMessage = "Настройки Jira сохранены",
                        isError = false
                    )
                }
            }.onFailure { error ->
                _jiraState.update { current ->
                    current.copy(
                        isSaving = false,
                        statusMessage = error.message ?: "Не удалось сохранить настройки Jira",
                        isError = true
                    )
                }
            }
        }
    }

    fun testJiraConnection() {
        if (!_jiraState.value.proEnabled) return
        val currentState = _jiraState.value
        viewModelScope.launch(Dispatchers.IO) {
            _jiraState.update { current -> current.copy(isTesting = true, statusMessage = null, isError = false) }
            runCatching {
                // testConnection yields a Result. getOrThrow turns a failure into an exception, so
                // the outer runCatching routes it to onFailure. On success, the profile's
                // displayName goes into the status message.
                jiraIssueService.testConnection(currentState.toSettingsKeepingOAuth()).getOrThrow()
            }.onSuccess { profile ->
                _jiraState.update { current ->
                    current.copy(
                        isTesting = false,
                        statusMessage = "Подключено: ${profile.displayName}",
                        isError = false
                    )
                }
            }.onFailure { error ->
                _jiraState.update { current ->
                    current.copy(
                        isTesting = false,
                        statusMessage = error.message ?: "Не удалось подключиться к Jira",
                        isError = true
                    )
                }
            }
        }
    }

    /**
     * Requires Pro and a configured OAuth service. The configuration check runs on the calling
     * thread and reports its error before any coroutine starts.
     */
    fun connectJira() {
        if (!_jiraState.value.proEnabled) return
        val currentState = _jiraState.value

        if (!jiraOAuthService.isConfigured()) {
            _jiraState.update { current ->
                current.copy(
                    statusMessage = "OAuth broker не настроен в этой сборке",
                    isError = true
                )
            }
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            // The waiting message stays visible while isConnecting is true, until
            // awaitAuthorization returns or fails.
            _jiraState.update { current ->
                current.copy(isConnecting = true, statusMessage = "Ожидаю авторизацию в браузере…", isError = false)
            }

            runCatching {
                // The settings returned by awaitAuthorization are the result. They overwrite the
                // base URL, cloud id, account name and connection flag, and leave the project key
                // and issue type as edited.
                jiraOAuthService.let { service ->
                    val pendingAuthorization = service.startAuthorization(currentState.baseUrl).getOrThrow()
                    // The order matters: the authorization URL exists only after
                    // startAuthorization succeeds, and awaitAuthorization receives the same
                    // pending object the browser was opened for. The base URL passed in is taken
                    // untrimmed from the snapshot.
                    openBrowserUseCase(pendingAuthorization.authorizationUrl)
                    service.awaitAuthorization(pendingAuthorization).getOrThrow()
                }
            }.onSuccess { settings ->
                _jiraState.update { current ->
                    current.copy(
                        isConnecting = false,
                        baseUrl = settings.baseUrl,
                        cloudId = settings.cloudId,
                        accountName = settings.accountName,
                        isConnected = settings.isConnected,
                        statusMessage = "Jira подключена: ${settings.accountName}",
                        isError = false
                    )
                }
            }.onFailure { error ->
                _jiraState.update { current ->
                    current.copy(
                        isConnecting = false,
                        statusMessage = error.message ?: "Не удалось подключить Jira",
                        isError = true
                    )
                }
            }
        }
    }

    fun disconnectJira() {
        if (!_jiraState.value.proEnabled) return

        viewModelScope.launch(Dispatchers.IO) {
            // isSaving doubles as the busy flag while disconnecting.
            _jiraState.update { current -> current.copy(isSaving = true, statusMessage = null, isError = false) }
            runCatching {
                jiraOAuthService.disconnect()
            }.onSuccess {
                // Only the OAuth-derived fields are cleared locally. The base URL, project key and
                // issue type stay as they are.
                _jiraState.update { current ->
                    current.copy(
                        isSaving = false,
                        cloudId = "",
                        accountName = "",
                        isConnected = false,
                        statusMessage = "Jira отключена локально",
                        isError = false
                    )
                }
            }.onFailure { error ->
                _jiraState.update { current ->
                    current.copy(
                        isSaving = false,
                        statusMessage = error.message ?: "Не удалось отключить Jira",
                        isError = true
                    )
                }
            }
        }
    }

    /**
     * Reads the feature flag once; proEnabled is set nowhere else, so a flag change takes effect
     * only in a new ViewModel.
     */
    private fun loadJiraSettings() {
        val isProEnabled = featureFlagRepository.isEnabled(FeatureFlag.JIRA)
        if (!isProEnabled) {
            // Replacing the whole state puts every field not passed back to its default.
            _jiraState.value = JiraIntegrationSettingsState(
                proEnabled = false,
                statusMessage = "Jira доступна только в Pro",
                isError = true
            )
            return
        }

        // The loading state is published synchronously, before the coroutine starts.
        _jiraState.value = JiraIntegrationSettingsState(proEnabled = true, isLoading = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // On success the state is rebuilt rather than copied, so every field not passed,
                // including statusMessage, returns to its constructor default. isConfigured is
                // read from the OAuth service at this point.
                getJiraSettingsUseCase()
            }.onSuccess { settings ->
                _jiraState.value = JiraIntegrationSettingsState(
                    proEnabled = true,
                    baseUrl = settings.baseUrl,
                    cloudId = settings.cloudId,
                    accountName = settings.accountName,
                    projectKey = settings.projectKey,
                    issueType = settings.issueType,
                    isConnected = settings.isConnected,
                    isConfigured = jiraOAuthService.isConfigured()
                )
            }.onFailure { error ->
                _jiraState.update { current ->
                    current.copy(
                        isLoading = false,
                        statusMessage = error.message ?: "Не удалось открыть системное хранилище credentials",
                        isError = true
                    )
                }
            }
        }
    }

    /**
     * Takes the base URL, project key and issue type from the screen state, and the cloud id,
     * tokens, expiry and account name from storage. Because of this, saving or testing never
     * replaces OAuth credentials with screen values. It calls getJiraSettingsUseCase
     * synchronously, so both callers invoke it inside their IO coroutine.
     */
    private fun JiraIntegrationSettingsState.toSettingsKeepingOAuth(): JiraSettings {
        val storedSettings = getJiraSettingsUseCase()
        return JiraSettings(
            baseUrl = baseUrl.trim(),
            cloudId = storedSettings.cloudId,
            accessToken = storedSettings.accessToken,
            refreshToken = storedSettings.refreshToken,
            accessTokenExpiresAtEpochSeconds = storedSettings.accessTokenExpiresAtEpochSeconds,
            accountName = storedSettings.accountName,
            projectKey = projectKey.trim(),
            issueType = issueType.ifBlankIssueType()
        )
    }

    /**
     * Runs from init on the constructing thread and reads the repository and the facade's current
     * status synchronously.
     */
    private fun loadAdbSettings() {
        val persistedSettings = adbSettingsRepository.getSettings()
        val bridgeStatus = facade.status.value
        _adbState.value = AdbSettingsState(
            adbPath = persistedSettings.adbPath,
            resolvedPath = bridgeStatus.resolvedPath,
            isAvailable = bridgeStatus.isAvailable,
            statusMessage = bridgeStatus.message
        )
    }

    /**
     * Trims the value and substitutes "Task" only when nothing remains, so "  " gives "Task" and "
     * Bug " gives "Bug".
     */
    private fun String.ifBlankIssueType(): String = trim().ifEmpty { "Task" }
}
