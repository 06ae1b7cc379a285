/*
 * Immutable UI state for Jira integration settings. It holds the connection fields, a default
 * issue type of "Task", separate busy flags for each operation, and a message whose isError flag
 * marks failures.
 */
package dev.talratia.app.ui.settings

data class JiraIntegrationSettingsState(
    val proEnabled: Boolean = false,
    val baseUrl: String = "",
    val cloudId: String = "",
    val accountName: String = "",
    val projectKey: String = "",
    val issueType: String = "Task",
    val connected: Boolean = false,
    val configured: Boolean = false,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val testing: Boolean = false,
    val connecting: Boolean = false,
    val message: String? = null,
    val isError: Boolean = false,
)
