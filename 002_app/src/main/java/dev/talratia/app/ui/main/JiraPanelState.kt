/*
 * Immutable Jira panel UI state; the defaults describe a disabled, idle panel with empty fields.
 */
package dev.talratia.app.ui.main

data class JiraPanelState(
    val enabled: Boolean = false,
    val summary: String = "",
    val description: String = "",
    val existingIssueKey: String = "",
    val attachmentNames: List<String> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
    val isError: Boolean = false,
    val issueUrl: String? = null,
)
