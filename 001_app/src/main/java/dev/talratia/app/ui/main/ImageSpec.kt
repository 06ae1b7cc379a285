/*
 * Holds an image's pixel size and density; default is all zeros.
 */
package dev.talratia.app.ui.main

data class ImageSpec(
    val width: Int,
    val height: Int,
    val density: Float,
    val pixelsOnly: Boolean = false,
)

val default = ImageSpec(width = 0, height = 0, 0f)
