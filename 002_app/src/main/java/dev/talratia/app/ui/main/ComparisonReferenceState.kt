/*
 * Describes the reference image offered for comparison, its display labels and whether it is
 * pinned.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.graphics.painter.Painter

data class ComparisonReferenceState(
    val painter: Painter,
    val title: String,
    val subtitle: String,
    val sourceLabel: String,
    val isPinned: Boolean,
)
