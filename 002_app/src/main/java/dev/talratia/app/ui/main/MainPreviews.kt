/*
 * Composables that render the toolbar, the info panel and the whole main screen inside
 * MaterialTheme, each with fixed state built inline. Nothing is loaded or shared between the three
 * functions. The toolbar and info panel get empty lambdas for every callback, so taps change
 * nothing, while the full screen takes MainCallbacks.Unimplemented.
 */
package dev.talratia.app.ui.main

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Toolbar state with ARROW selected, undo and clear both allowed, an image marked Loaded at zoom 1
 * and every pending capture, message and error field null, so no capture is in progress.
 */
@Composable
fun ToolbarPreview() {
    MaterialTheme {
        MainToolbar(
            markupState = MainMarkupToolbarState(
                selectedTool = MarkupTool.ARROW,
                canUndo = true,
                canClearDrawings = true,
                strokeWidth = 5,
                fontSize = 22,
                toolbarZoom = 1f
            ),
            document = MainDocumentToolbarState(
                imageLoadState = ImageLoadState.Loaded,
                zoom = 1f,
                fitToWindowHeight = false,
                pendingCapture = null,
                captureMessage = null,
                captureError = null,
                canUseDocumentActions = true,
                canStartCapture = true,
                canStartScreenshot = true
            ),
            isNoteEditing = false,
            onToolSelected = {},
            onUndo = {},
            onClearDrawings = {},
            onStrokeWidthSelected = {},
            onFontSizeSelected = {},
            onToolbarZoomSelected = {},
            onCancelNoteEditing = {},
            onCloseWorkspace = {},
            onClearCaptureError = {},
            onSetZoom = {},
            onScreenshot = {},
            onCapture = {},
            onDiscardCapture = {},
            onSavePng = {},
            onCopyClipboard = {},
            onSaveJira = {},
            onOpenImage = {},
            onOpenFolder = {},
            onSearch = {},
            onPaste = {}
        )
    }
}

/**
 * The selected note and its IssueMeta share the id n1, and the status is CREATED.
 * updatedAtEpochMillis reads the clock each time this function runs, so the timestamp changes
 * between recompositions.
 */
@Composable
fun InfoPanelPreview2() {
    MaterialTheme {
        MainInfoPanel(
            selectedIssue = SelectedMarkupIssue(
                id = "n1",
                type = MarkupElementType.NOTE,
                text = "Check this point",
                bounds = null
            ),
            selectedIssueMeta = IssueMeta(
                markupElementId = "n1",
                jiraKey = "SHOT-7",
                status = IssueStatus.CREATED,
                syncError = null,
                updatedAtEpochMillis = System.currentTimeMillis()
            ),
            selectedIssueName = "Selected note",
            selectedIssueDescription = "",
            editingNoteText = "",
            captureMessage = null,
            onEditingNoteTextChange = {},
            onSelectedIssueNameChange = {},
            onSelectedIssueDescriptionChange = {},
            onUpdateNote = {},
            onDeleteSelectedIssue = {},
            onUpdateIssue = {},
            onSaveJpg = {},
            onClearCaptureMessage = {}
        )
    }
}

/**
 * Builds a full MainUiState with an Idle image load state, both side panels visible, MOVE selected
 * in red, and fresh default ProjectState, IssueSidebarState and CaptureUiState instances.
 */
@Composable
fun MainScreenPreview() {
    MaterialTheme {
        MainContent(
            state = MainUiState(
                secrets = AppSecrets(
                    authEmail = "dev@local",
                    apiToken = "token",
                    jiraProjectKey = "SHOT",
                    anthropicApiKey = ""
                ),
                documentSession = DocumentSession(
                    imageState = ImageDocumentState(
                        loadState = ImageLoadState.Idle
                    ),
                    projectState = ProjectState()
                ),
                uiSession = UiSession(
                    shell = AppShell(
                        leftPanelVisible = true,
                        rightPanelVisible = true
                    ),
                    search = SearchState(
                        query = "Search..."
                    )
                ),
                markupSession = MarkupSession(
                    selectedTool = MarkupTool.MOVE,
                    color = MarkupColor.RED,
                    strokeWidth = 5,
                    fontSize = 22
                ),
                issueSidebar = IssueSidebarState(),
                integrationStatusText = "ready",
                uploadStatusText = "No live uploads",
                releaseNotesText = "0.1.0"
            ),
            capture = CaptureUiState(),
            callbacks = MainCallbacks.Unimplemented
        )
    }
}
