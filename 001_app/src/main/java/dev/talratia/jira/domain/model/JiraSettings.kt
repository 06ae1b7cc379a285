/*
 * Holds one project's Jira connection and issue defaults as an immutable value. Changes are made
 * with copy and stored by JiraSettingsStore, while SaveJiraSettingsUseCase manages
 * identityRevision.
 */
package dev.talratia.jira.domain.model

/**
 * Jira settings of one local project. Connected means a cloud id and an access token are held;
 * connectionId changes with every OAuth connect and identityRevision whenever the site, cloud or
 * project key changes, so work tied to the old connection can tell it is stale.
 */
data class JiraSettings(
    val localProjectId: String = "",
    val baseUrl: String = "",
    val cloudId: String = "",
    val accessToken: String = "",
    val refreshToken: String = "",
    val accessTokenExpiresAtEpochSeconds: Long = 0,
    val accountName: String = "",
    val projectKey: String = "",
    val issueType: String = "Task",
    val connectionId: String = "",
    val identityRevision: Long = 0,
) {
    /**
     * A value made only of spaces counts as missing.
     */
    val isConnected: Boolean
        get() = cloudId.isNotBlank() && accessToken.isNotBlank()
}
