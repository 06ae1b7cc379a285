/*
 * Registers one shared instance of each Jira class in Koin. The settings reader gets a lambda that
 * calls currentProjectId on the scope at every read, so the current project is looked up anew each
 * time.
 */
package dev.talratia.jira

import dev.talratia.jira.domain.usecase.GetJiraSettingsUseCase
import dev.talratia.jira.domain.usecase.SaveJiraSettingsUseCase
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * The Jira services. [oauthBrokerUrl] empty means no broker; [currentProjectId] names the local
 * project whose settings are read when no project is given.
 */
fun jiraModule(oauthBrokerUrl: String, currentProjectId: Scope.() -> String): Module = module {
    single { JiraSettingsStore() }
    single {
        GetJiraSettingsUseCase(get()) { currentProjectId() }
    }
    single { SaveJiraSettingsUseCase(get()) }
    single { JiraIssueService() }
    single { JiraOAuthService(oauthBrokerUrl, get()) }
}
