package dev.talratia.app.ui.main

/**
 * Baseline spec at origin (0, 0) with a ratio of zero.
 */
val default = ImageSpec(
    x = 0,
    y = 0,
    ratio = 0f
)
