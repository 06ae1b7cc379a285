/*
 * Immutable input to MainToolbarProjection.create, holding the editor flags behind the toolbar's
 * enabled and selected states.
 */
package dev.talratia.app.ui.main

internal data class MainToolbarSnapshot(
    val hasImage: Boolean,
    val canUndo: Boolean,
    val canRedo: Boolean,
    val activeTool: String,
    val selectedElementId: String?,
    val sideBySideEnabled: Boolean,
)
