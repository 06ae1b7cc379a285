package dev.talratia.app.ui.main

internal class MainJiraEvidenceSource(
    private val imageDocumentCoordinator: ImageDocumentCoordinator,
    private val markupSession: MarkupSession,
) : JiraEvidenceSource {

    override suspend fun capture(): JiraEvidenceSnapshot {
        val document = imageDocumentCoordinator.currentSnapshot()
        val markup = markupSession.snapshot()
        // Rendered only when a document is open; with none, the image and its size fields are
        // null.
        val evidenceImage = document?.let { snapshot ->
            imageDocumentCoordinator.renderTemporary(
                snapshot = snapshot,
                elements = markup.elements,
                strokeColor = markup.color,
            )
        }
        return try {
            JiraEvidenceSnapshot(
                originalFileName = imageDocumentCoordinator.currentWorkspaceName(),
                width = document?.image?.width,
                height = document?.image?.height,
                density = document?.spec?.density?.takeIf { it > 0f },
                drawingElementCount = markup.elements.size,
                evidenceImage = evidenceImage,
            )
        } catch (failure: Throwable) {
            // Remove the temporary render if the snapshot could not be completed.
            evidenceImage?.delete()
            // Rethrown after cleanup so the caller sees the original failure, including coroutine
            // cancellation.
            throw failure
        }
    }
}
