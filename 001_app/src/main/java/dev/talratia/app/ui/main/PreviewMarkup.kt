package dev.talratia.app.ui.main

/**
 * Elements paired with a density value, visible only within this file.
 */
private data class PreviewMarkup(
    val elements: List<MarkupElement>,
    val density: Float,
)
