/*
 * Holds a display's usable rectangle: its origin and its size.
 */
package dev.talratia.app.domain.model

data class DisplayWorkArea(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
