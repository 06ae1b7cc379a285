package dev.talratia.app.ui.settings

/**
 * Defaults describe a disconnected integration: every flag false, text fields empty, issueType
 * Task.
 */
data class JiraIntegrationSettingsState(
    val proEnabled: Boolean = false,
    val baseUrl: String = "",
    val cloudId: String = "",
    val accountName: String = "",
    val projectKey: String = "",
    val issueType: String = "Task",
    val isConnected: Boolean = false,
    val oauthConfigured: Boolean = false,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isTesting: Boolean = false,
    val isAuthorizing: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,
)
