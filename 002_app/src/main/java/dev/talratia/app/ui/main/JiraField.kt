/*
 * Selects which JiraPanelState text field an updateJiraField call edits.
 */
package dev.talratia.app.ui.main

enum class JiraField {
    Summary,
    Description,
    ExistingIssueKey,
}
