/*
 * Drives a Jira panel: it creates an issue from the typed summary and description, or uploads
 * files to an existing issue key, and reports the result through one observable state. The panel
 * writes to that state through updateField, and pickAttachments and clearAttachments keep the
 * selected files. Each request runs through runRequest, which sets busy and turns any failure into
 * the error text. The request then reads the settings, captures fresh evidence, sends the rendered
 * image first and the picked files after it, and deletes the evidence's temporary files in every
 * case.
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

class JiraCoordinator(
    private val jiraIssueService: JiraIssueService,
    private val getJiraSettingsUseCase: GetJiraSettingsUseCase,
    private val featureFlagRepository: FeatureFlagRepository,
    private val desktopDialogService: DesktopDialogService,
    private val evidenceSource: JiraEvidenceSource,
    private val appDispatchers: AppDispatchers,
) {
    /**
     * The flag is read once, at construction, so a later change to it is not seen by this
     * instance.
     */
    private val jiraEnabled = featureFlagRepository.isEnabled(FeatureFlag.JIRA)
    /**
     * When the flag is off, the panel starts disabled and already shows the Pro message and
     * notice.
     */
    private val _state = MutableStateFlow(
        if (jiraEnabled) {
            JiraPanelState(enabled = true)
        } else {
            JiraPanelState(
                enabled = false,
                errorMessage = PRO_REQUIRED_MESSAGE,
                showProNotice = true,
            )
        },
    )
    val state: StateFlow<JiraPanelState> = _state.asStateFlow()

    /**
     * Kept apart from the state, which holds only the names; the request methods upload these File
     * objects.
     */
    private var attachmentFiles: List<File> = emptyList()

    /**
     * Editing any field clears the current error or status text and the Pro notice, and works even
     * when the feature is off.
     */
    fun updateField(field: JiraField, value: String) {
        _state.value = when (field) {
            JiraField.Summary -> _state.value.copy(summary = value, errorMessage = null, showProNotice = false)
            JiraField.Description -> _state.value.copy(description = value, errorMessage = null, showProNotice = false)
            JiraField.ExistingIssueKey -> _state.value.copy(existingIssueKey = value, errorMessage = null, showProNotice = false)
        }
    }

    /**
     * The dialog runs on the IO dispatcher, and its result replaces the previous selection rather
     * than adding to it, so an empty pick clears it.
     */
    suspend fun pickAttachments() {
        if (!requireEnabled()) return
        val files = withContext(appDispatchers.io) {
            desktopDialogService.pickAttachments()
        }
        attachmentFiles = files.toList()
        _state.value = _state.value.copy(
            attachmentNames = files.map { file -> file.name },
            errorMessage = null,
            showProNotice = false,
        )
    }

    fun clearAttachments() {
        if (!requireEnabled()) return
        clearAttachmentsInternal()
    }

    suspend fun createIssueWithAttachments() {
        if (!requireEnabled()) return
        // Summary and settings are checked before capture, so a failed check never creates
        // evidence files to clean up.
        runRequest {
            val currentState = state.value
            val settings = configuredSettings()
            require(currentState.summary.isNotBlank()) { "Укажите Summary" }
            val evidence = evidenceSource.capture()
            try {
                // Counted after the rendered image is added, so the description's Attachments line
                // includes it, e.g. an image plus 2 picked files gives 3.
                val uploadFiles = filesWith(evidence, attachmentFiles)
                val issue = jiraIssueService.createIssue(
                    settings = settings,
                    draft = JiraIssueDraft(
                        projectKey = settings.projectKey,
                        summary = currentState.summary.trim(),
                        description = buildDescription(
                            description = currentState.description,
                            evidence = evidence,
                            attachmentCount = uploadFiles.size,
                        ),
                        issueType = settings.issueType,
                    ),
                ).getOrThrow()
                // Stored before the upload, so if attaching fails the new key and URL stay in the
                // state and the same files can be sent again with attachToExistingIssue.
                _state.value = _state.value.copy(existingIssueKey = issue.key, issueUrl = issue.url)
                if (uploadFiles.isNotEmpty()) {
                    jiraIssueService.attachFiles(
                        settings = settings,
                        payload = JiraAttachmentPayload(issueKey = issue.key, files = uploadFiles),
                    ).getOrElse { error ->
                        throw IllegalStateException(
                            "Issue ${issue.key} создана, но вложения не отправлены. ${error.message}",
                            error,
                        )
                    }
                }
                // Reached only when creation and upload both succeed; on failure the picked files
                // stay selected.
                clearAttachmentsInternal()
                // The success status reuses errorMessage, e.g. "Issue ABC-1 created and 3 file(s)
                // attached.", or just "Issue ABC-1 created." with nothing uploaded.
                _state.value = _state.value.copy(
                    summary = "",
                    description = "",
                    existingIssueKey = issue.key,
                    errorMessage = "Issue ${issue.key} created${if (uploadFiles.isNotEmpty()) " and ${uploadFiles.size} file(s) attached" else ""}.",
                    showProNotice = false,
                    issueUrl = issue.url,
                )
            } finally {
                // Runs on success, on failure and on cancellation, so the captured temporary files
                // are always removed.
                evidence.deleteTemporaryFiles()
            }
        }
    }

    suspend fun attachToExistingIssue() {
        if (!requireEnabled()) return
        runRequest {
            val currentState = state.value
            val settings = configuredSettings()
            // The key is checked before trimming, and the trimmed key is used for the upload, the
            // message and the URL.
            require(currentState.existingIssueKey.isNotBlank()) { "Укажите ключ существующей задачи" }
            val evidence = evidenceSource.capture()
            try {
                val uploadFiles = filesWith(evidence, attachmentFiles)
                jiraIssueService.attachFiles(
                    settings = settings,
                    payload = JiraAttachmentPayload(
                        issueKey = currentState.existingIssueKey.trim(),
                        files = uploadFiles,
                    ),
                ).getOrThrow()
                clearAttachmentsInternal()
                _state.value = _state.value.copy(
                    errorMessage = "Attached ${uploadFiles.size} file(s) to ${currentState.existingIssueKey.trim()}.",
                    showProNotice = false,
                    issueUrl = jiraIssueService.issueUrl(settings, currentState.existingIssueKey.trim()),
                )
            } finally {
                evidence.deleteTemporaryFiles()
            }
        }
    }

    /**
     * The whole block runs on the IO dispatcher, so every state update in a request is made from
     * that context.
     */
    private suspend fun runRequest(block: suspend () -> Unit) {
        withContext(appDispatchers.io) {
            // The link to the last issue is cleared when each request starts, so a failed request
            // shows no stale URL.
            _state.value = _state.value.copy(
                busy = true,
                errorMessage = null,
                showProNotice = false,
                issueUrl = null,
            )
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation must propagate instead of being shown as a request error
                throw error
            } catch (error: Throwable) {
                // A failed require in a request lands here, so its message becomes the error text;
                // the Pro notice is left to requireEnabled.
                _state.value = _state.value.copy(
                    errorMessage = error.message ?: "Jira request failed",
                    showProNotice = false,
                )
            } finally {
                // busy is reset even when the error is rethrown, so the panel never stays locked.
                _state.value = _state.value.copy(busy = false)
            }
        }
    }

    /**
     * The checks run in order, so only the first missing setting is reported. The returned copy
     * has every field trimmed, and a blank issue type becomes "Task".
     */
    private fun configuredSettings(): JiraSettings {
        val settings = getJiraSettingsUseCase()
        require(settings.baseUrl.isNotBlank()) { "Укажите Base URL в настройках Jira" }
        require(settings.isConnected) { "Подключите Jira через OAuth в настройках" }
        require(settings.projectKey.isNotBlank()) { "Укажите Project в настройках Jira" }
        return settings.copy(
            baseUrl = settings.baseUrl.trim(),
            cloudId = settings.cloudId.trim(),
            accessToken = settings.accessToken.trim(),
            refreshToken = settings.refreshToken.trim(),
            projectKey = settings.projectKey.trim(),
            issueType = settings.issueType.trim().ifBlank { "Task" },
        )
    }

    /**
     * Example: description "  Crash ", workspace "Main", 1080x1920, no density, 3 markup elements
     * and 2 attachments give "Crash", a blank line, then the header and the lines Workspace,
     * Image, Markup elements and Attachments. A blank description leaves only the metadata block.
     */
    private fun buildDescription(
        description: String,
        evidence: JiraEvidenceSnapshot,
        attachmentCount: Int,
    ): String {
        val metadata = buildList {
            add("Snapper evidence:")
            add("- Workspace: ${evidence.workspaceName}")
            // The size line is added only when both dimensions are known.
            if (evidence.width != null && evidence.height != null) {
                add("- Image: ${evidence.width}x${evidence.height}px")
            }
            evidence.density?.let { density -> add("- Density: $density px/dp") }
            add("- Markup elements: ${evidence.markupCount}")
            add("- Attachments: $attachmentCount")
        }.joinToString("\n")

        return listOf(description.trim(), metadata)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
    }

    /**
     * The rendered image, if present, always comes before the picked files in the upload list.
     */
    private fun filesWith(evidence: JiraEvidenceSnapshot, selectedFiles: List<File>): List<File> =
        buildList {
            evidence.renderedImage?.let(::add)
            addAll(selectedFiles)
        }

    /**
     * Returns false after showing the Pro message, and callers then stop before any dialog or
     * request.
     */
    private fun requireEnabled(): Boolean {
        if (jiraEnabled) return true
        _state.value = _state.value.copy(
            errorMessage = PRO_REQUIRED_MESSAGE,
            showProNotice = true,
        )
        return false
    }

    /**
     * Clears both the File list and the names shown, so the two stay the same length.
     */
    private fun clearAttachmentsInternal() {
        attachmentFiles = emptyList()
        _state.value = _state.value.copy(attachmentNames = emptyList())
    }

    /**
     * Shared by the initial state and requireEnabled, so both show the same text.
     */
    private companion object {
        const val PRO_REQUIRED_MESSAGE = "Jira доступна в Pro"
    }
}
