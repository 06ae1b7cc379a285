/*
 * Saves settings through the store after comparing them with what is already on disk.
 */
package dev.talratia.jira.domain.usecase

import dev.talratia.jira.JiraSettingsStore
import dev.talratia.jira.domain.model.JiraSettings

/**
 * Stores the settings under their localProjectId and returns what was stored. The identity
 * revision goes up when the site, cloud or project key differs from the stored one.
 */
class SaveJiraSettingsUseCase(
    private val store: JiraSettingsStore,
) {
    /**
     * Example: with stored revision 3, a new cloud id saves revision 4, while changing only the
     * tokens keeps 3. Any revision the caller set is replaced.
     */
    operator fun invoke(settings: JiraSettings): JiraSettings {
        val stored = store.load(settings.localProjectId)
        val identityChanged = settings.baseUrl != stored.baseUrl ||
            settings.cloudId != stored.cloudId ||
            settings.projectKey != stored.projectKey
        val saved = settings.copy(
            identityRevision = if (identityChanged) stored.identityRevision + 1 else stored.identityRevision,
        )
        store.save(saved)
        return saved
    }
}
