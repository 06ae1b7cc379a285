/*
 * Builds one JiraEvidenceSnapshot per capture call by reading the image document coordinator and
 * the markup session and rendering their current state into a temporary image.
 */
package dev.talratia.app.ui.main

internal class MainJiraEvidenceSource(
    private val imageDocumentCoordinator: ImageDocumentCoordinator,
    private val markupSession: MarkupSession
) : JiraEvidenceSource {
    override suspend fun capture(): JiraEvidenceSnapshot {
        val imageDocument = imageDocumentCoordinator.currentSnapshot()
        val markupState = markupSession.snapshot()
        // Width, height and density stay null when no image document is loaded, and a density of
        // zero or below also becomes null, so 0f never reaches the snapshot.
        return JiraEvidenceSnapshot(
            workspaceName = imageDocumentCoordinator.currentWorkspaceName(),
            width = imageDocument?.image?.width,
            height = imageDocument?.image?.height,
            density = imageDocument?.spec?.density?.takeIf { it > 0f },
            markupCount = markupState.elements.size,
            renderedImage = imageDocumentCoordinator.renderTemporary(markupState.elements, markupState.color)
        )
    }
}
