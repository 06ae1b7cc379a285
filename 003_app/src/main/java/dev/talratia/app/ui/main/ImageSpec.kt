package dev.talratia.app.ui.main

/**
 * Image dimensions together with the display density.
 */
data class ImageSpec(
    val width: Int,
    val height: Int,
    val density: Float,
)
