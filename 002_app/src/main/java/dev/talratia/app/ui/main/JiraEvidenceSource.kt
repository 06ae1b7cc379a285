package dev.talratia.app.ui.main

/**
 * Снимок текущего изображения и разметки для Jira export.
 */
interface JiraEvidenceSource {
    suspend fun capture(): JiraEvidenceSnapshot
}
