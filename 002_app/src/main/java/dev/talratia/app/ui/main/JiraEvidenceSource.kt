package dev.talratia.app.ui.main

/**
 * Снимок текущего изображения и разметки для Jira export.
 */
internal interface JiraEvidenceSource {
    /**
     * A null result means no snapshot was produced.
     */
    suspend fun capture(): JiraEvidenceSnapshot?
}
