package dev.talratia.app.ui.main

/**
 * The defaults describe an idle, empty panel with no message or issue link.
 */
data class JiraPanelState(
    val proEnabled: Boolean = false,
    val summary: String = "",
    val description: String = "",
    val existingIssueKey: String = "",
    val attachmentNames: List<String> = emptyList(),
    val inProgress: Boolean = false,
    val lastMessage: String? = null,
    val lastMessageIsError: Boolean = false,
    val issueUrl: String? = null,
)
