package dev.talratia.app.ui.main

/**
 * A single shared instance whose width, height and third argument are all zero.
 */
val default = ImageSpec(width = 0, height = 0, 0f)
