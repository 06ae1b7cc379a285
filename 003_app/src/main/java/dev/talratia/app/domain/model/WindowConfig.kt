/*
 * Holds saved window placement, size and theme; null x or y means no saved position.
 */
package dev.talratia.app.domain.model

data class WindowConfig(
    val x: Float?,
    val y: Float?,
    val width: Float,
    val height: Float,
    val darkMode: Boolean
)
