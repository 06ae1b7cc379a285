/*
 * Defines the contract that a UI uses to read formatted info and Jira panel state, and to send
 * Jira field edits, attachment commands and issue export commands.
 */
package dev.talratia.app.ui.main

import dev.talratia.uikit.LabeledValue

import kotlinx.coroutines.flow.StateFlow

/**
 * Read-only formatted info + Jira command/export surface.
 */
interface InfoState {
    val info: StateFlow<List<LabeledValue>>
    val deviceInfo: List<LabeledValue>
    val jiraPanelState: StateFlow<JiraPanelState>

    /** Copies the given info values. */
    fun copy(list: List<LabeledValue>)

    fun setDensity(density: Float)

    fun updateJiraField(field: JiraField, value: String)
    fun pickJiraAttachments()
    fun clearJiraAttachments()
    fun createJiraIssueWithAttachments()
    fun attachToExistingIssue()
}
