/*
 * Drives a Jira panel that creates an issue or attaches files to an existing one, and publishes
 * every outcome through a single StateFlow of JiraPanelState. Public actions first check the
 * feature flag. They then snapshot the current panel state, picked files and project id, and run
 * the network work through runRequest on the IO dispatcher. runRequest owns the busy flag and
 * turns any failure into an error message. Settings are validated and trimmed per request, and
 * evidence is captured only after validation. Evidence temporary files are deleted in a finally
 * block whether the Jira calls succeed or fail.
 */
package dev.talratia.app.ui.main

import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.domain.model.FeatureFlag
import dev.talratia.app.domain.repository.DesktopDialogService
import dev.talratia.app.domain.repository.FeatureFlagRepository
import dev.talratia.jira.JiraAttachmentPayload
import dev.talratia.jira.JiraIssueDraft
import dev.talratia.jira.JiraIssueService
import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.usecase.GetJiraSettingsUseCase
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class JiraCoordinator(
    private val jiraIssueService: JiraIssueService,
    private val getJiraSettingsUseCase: GetJiraSettingsUseCase,
    private val featureFlagRepository: FeatureFlagRepository,
    private val desktopDialogService: DesktopDialogService,
    private val evidenceSource: JiraEvidenceSource,
    private val appDispatchers: AppDispatchers,
    private val currentProjectId: () -> String = { "workspace" },
) {
    // Read once at construction, so a flag change after this coordinator exists is not seen by any
    // later action.
    private val jiraEnabled = featureFlagRepository.isEnabled(FeatureFlag.JIRA)
    private val _state = MutableStateFlow(
        if (jiraEnabled) {
            JiraPanelState(enabled = true)
        } else {
            JiraPanelState(
                enabled = false,
                message = PRO_REQUIRED_MESSAGE,
                isError = true,
            )
        },
    )
    // The settings identity under which the shown issue key was created or last attached to; null
    // means the key was typed by hand or nothing has succeeded yet.
    private var issueIdentity: IssueIdentity? = null
    private data class IssueIdentity(
        val projectId: String,
        val connectionId: String,
        val revision: Long,
    )
    private fun JiraSettings.identity() = IssueIdentity(localProjectId, connectionId, identityRevision)

    // Kept alongside attachmentNames in the state: the state holds only display names, while this
    // list holds the files actually uploaded.
    private var attachmentFiles: List<File> = emptyList()
    val state: StateFlow<JiraPanelState> = _state.asStateFlow()

    fun updateField(field: JiraField, value: String) {
        /**
         * Editing the key by hand drops the remembered identity, so attachToExistingIssue skips
         * its identity check for a user-entered key.
         */
        if (field == JiraField.ExistingIssueKey) issueIdentity = null
        _state.update {
            when (field) {
                JiraField.Summary -> it.copy(summary = value, message = null, isError = false)
                JiraField.Description -> it.copy(description = value, message = null, isError = false)
                JiraField.ExistingIssueKey -> it.copy(existingIssueKey = value, message = null, isError = false)
            }
        }
    }

    suspend fun pickAttachments() {
        if (!requireEnabled()) return
        val selected = withContext(appDispatchers.io) {
            desktopDialogService.pickAttachments()
        }
        // Replaces the previous selection rather than appending, so an empty result from the
        // dialog clears it.
        attachmentFiles = selected.toList()
        _state.update { it.copy(
            attachmentNames = selected.map(File::getName),
            message = null,
            isError = false,
        ) }
    }

    fun clearAttachments() {
        if (!requireEnabled()) return
        clearAttachmentsInternal()
    }

    suspend fun createIssueWithAttachments() {
        if (!requireEnabled()) return
        // State, files and project id are captured before switching threads, so edits made while
        // the request runs do not change what is sent.
        val requestState = _state.value
        val selectedFiles = attachmentFiles.toList()
        val projectId = currentProjectId()
        runRequest {
            // Settings and summary are validated before capture, so a failed check never creates
            // evidence temporary files.
            val settings = configuredSettings(projectId)
            require(requestState.summary.isNotBlank()) { "Укажите Summary" }
            val evidence = evidenceSource.capture()
            try {
            val evidenceFiles = evidence.filesWith(selectedFiles)
            val draft = JiraIssueDraft(
                projectKey = settings.projectKey,
                summary = requestState.summary.trim(),
                description = buildDescription(requestState.description, evidence, evidenceFiles.size),
                issueType = settings.issueType,
            )
            val issue = jiraIssueService.createIssue(settings, draft).getOrThrow()
            // The key and URL are published before uploading attachments; if the upload then
            // throws, runRequest keeps them and only sets the error message, so the user can retry
            // via attachToExistingIssue.
            issueIdentity = settings.identity()
            _state.update { it.copy(
                existingIssueKey = issue.key,
                issueUrl = issue.url,
            ) }
            if (evidenceFiles.isNotEmpty()) {
                jiraIssueService.attachFiles(
                    settings,
                    JiraAttachmentPayload(
                        issueKey = issue.key,
                        files = evidenceFiles,
                    ),
                ).exceptionOrNull()?.let { error ->
                    throw IllegalStateException(
                        "Issue ${issue.key} создана, но вложения не отправлены. ${error.message}",
                        error,
                    )
                }
            }
            // Reached only when creation and any upload both succeeded; on failure the summary,
            // description and picked files stay for a retry.
            clearAttachmentsInternal()
            _state.update { it.copy(
                summary = "",
                description = "",
                existingIssueKey = issue.key,
                message = "Issue ${issue.key} created" +
                    if (evidenceFiles.isEmpty()) "." else " and ${evidenceFiles.size} file(s) attached.",
                isError = false,
                issueUrl = issue.url,
            ) }
            }
            finally {
                // Runs only if capture succeeded, since capture sits outside this try.
                evidence.deleteTemporaryFiles()
            }
        }
    }

    suspend fun attachToExistingIssue() {
        if (!requireEnabled()) return
        val requestState = _state.value
        val selectedFiles = attachmentFiles.toList()
        // Taken before the request so it compares against the identity the key was last used with.
        // For example, if the project's connection or revision changed since the issue was
        // created, the require below fails.
        val expectedIdentity = issueIdentity
        val projectId = currentProjectId()
        runRequest {
            val settings = configuredSettings(projectId)
            require(expectedIdentity == null || expectedIdentity == settings.identity()) {
                "Подключение или проект Jira изменились; заново выберите существующую задачу"
            }
            require(requestState.existingIssueKey.isNotBlank()) { "Укажите ключ существующей задачи" }
            val evidence = evidenceSource.capture()
            try {
            val evidenceFiles = evidence.filesWith(selectedFiles)
            jiraIssueService.attachFiles(
                settings,
                JiraAttachmentPayload(
                    issueKey = requestState.existingIssueKey.trim(),
                    files = evidenceFiles,
                ),
            ).getOrThrow()
            issueIdentity = settings.identity()
            clearAttachmentsInternal()
            _state.update { it.copy(
                message = "Attached ${evidenceFiles.size} file(s) to ${requestState.existingIssueKey.trim()}.",
                isError = false,
                issueUrl = jiraIssueService.issueUrl(settings, requestState.existingIssueKey.trim()),
            ) }
            } finally {
                evidence.deleteTemporaryFiles()
            }
        }
    }

    // Clears issueUrl and any message on entry, marks the panel busy, and always resets busy in
    // finally. The require calls inside block surface their text as the error message.
    private suspend fun runRequest(block: suspend () -> Unit) {
        withContext(appDispatchers.io) {
            _state.update { it.copy(
                busy = true,
                message = null,
                isError = false,
                issueUrl = null,
            ) }
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                _state.update { it.copy(
                    message = error.message ?: "Jira request failed",
                    isError = true,
                ) }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    // Checks run in order base URL, connection, project, so the user sees the first missing
    // setting. Values are trimmed, and a blank issue type falls back to "Task".
    private fun configuredSettings(projectId: String): JiraSettings {
        val settings = getJiraSettingsUseCase(projectId)
        require(settings.baseUrl.isNotBlank()) { "Укажите Base URL в настройках Jira" }
        require(settings.isConnected) { "Подключите Jira через OAuth в настройках" }
        require(settings.projectKey.isNotBlank()) { "Укажите Project в настройках Jira" }
        return settings.copy(
            baseUrl = settings.baseUrl.trim(),
            cloudId = settings.cloudId.trim(),
            accessToken = settings.accessToken.trim(),
            refreshToken = settings.refreshToken.trim(),
            projectKey = settings.projectKey.trim(),
            issueType = settings.issueType.trim().ifEmpty { "Task" },
        )
    }

    // Joins the trimmed description and an evidence block with a blank line, and a blank
    // description is dropped. For example, " Crash " with a 100 by 200 image, no density, 3 markup
    // elements and 2 files gives "Crash", an empty line, then the header and lines "- Image:
    // 100x200px", "- Markup elements: 3", "- Attachments: 2".
    private fun buildDescription(
        description: String,
        evidence: JiraEvidenceSnapshot,
        attachmentCount: Int,
    ): String {
        val evidenceBlock = buildString {
            appendLine("Snapper evidence:")
            appendLine("- Workspace: ${evidence.workspaceName}")
            if (evidence.width != null && evidence.height != null) {
                appendLine("- Image: ${evidence.width}x${evidence.height}px")
            }
            evidence.density?.let { density -> appendLine("- Density: $density px/dp") }
            appendLine("- Markup elements: ${evidence.markupCount}")
            // append rather than appendLine, so the block has no trailing newline.
            append("- Attachments: $attachmentCount")
        }
        return listOf(description.trim(), evidenceBlock).filter(String::isNotBlank).joinToString("\n\n")
    }

    // The rendered image, when present, comes first, so attachment counts include it. For example,
    // 2 picked files plus an image gives 3.
    private fun JiraEvidenceSnapshot.filesWith(selectedFiles: List<File>): List<File> =
        buildList {
            renderedImage?.let(::add)
            addAll(selectedFiles)
        }

    // Each public action that reaches Jira or the file picker calls this first. When disabled it
    // shows the message and returns false instead of throwing.
    private fun requireEnabled(): Boolean {
        if (jiraEnabled) return true
        _state.update { it.copy(
            message = PRO_REQUIRED_MESSAGE,
            isError = true,
        ) }
        return false
    }

    // Resets both the file list and the displayed names together so they stay in step.
    private fun clearAttachmentsInternal() {
        attachmentFiles = emptyList()
        _state.update { it.copy(
            attachmentNames = emptyList(),
        ) }
    }

    private companion object {
        const val PRO_REQUIRED_MESSAGE = "Jira доступна в Pro"
    }
}
