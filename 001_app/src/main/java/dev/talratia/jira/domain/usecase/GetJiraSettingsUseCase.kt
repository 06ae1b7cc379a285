/*
 * Loads settings from the store. The default argument calls currentProjectId on every call, so a
 * call without an argument reads whichever project is open at that moment.
 */
package dev.talratia.jira.domain.usecase

import dev.talratia.jira.JiraSettingsStore
import dev.talratia.jira.domain.model.JiraSettings

/**
 * Reads the Jira settings of a local project; with no id, those of the project open now.
 */
class GetJiraSettingsUseCase(
    private val store: JiraSettingsStore,
    private val currentProjectId: () -> String,
) {
    operator fun invoke(localProjectId: String = currentProjectId()): JiraSettings =
        store.load(localProjectId)
}
