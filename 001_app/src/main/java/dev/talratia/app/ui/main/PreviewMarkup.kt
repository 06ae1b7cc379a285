package dev.talratia.app.ui.main

/**
 * Elements paired with a density value, the request that rememberEditorPreview renders.
 */
internal data class PreviewMarkup(
    val elements: List<MarkupElement>,
    val density: Float,
)
