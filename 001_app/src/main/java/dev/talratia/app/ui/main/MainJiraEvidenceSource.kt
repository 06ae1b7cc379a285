/*
 * Captures the current image document and markup, renders a temporary annotated image when a
 * document exists, and packages size, density and markup count for evidence.
 */
package dev.talratia.app.ui.main

internal class MainJiraEvidenceSource(
    private val imageDocumentCoordinator: ImageDocumentCoordinator,
    private val markupSession: MarkupSession,
) : JiraEvidenceSource {

    override suspend fun capture(): JiraEvidenceSnapshot {
        val document = imageDocumentCoordinator.currentSnapshot()
        val markup = markupSession.snapshot()
        // With no document nothing is rendered, and renderedImage and the dimensions stay null.
        val evidenceImage = document?.let { snapshot ->
            imageDocumentCoordinator.renderTemporary(
                snapshot = snapshot,
                elements = markup.elements,
                color = markup.color,
            )
        }
        return try {
            JiraEvidenceSnapshot(
                workspaceName = imageDocumentCoordinator.currentWorkspaceName(),
                width = document?.image?.width,
                height = document?.image?.height,
                density = document?.spec?.density?.takeIf { it > 0f },
                markupCount = markup.elements.size,
                renderedImage = evidenceImage,
            )
        } catch (failure: Throwable) {
            // Remove the temporary render if the snapshot could not be completed.
            evidenceImage?.delete()
            // The original failure is rethrown after cleanup, so the caller still sees it.
            throw failure
        }
    }
}
