/*
 * Bundles vertical and horizontal scroll states for a left and a right comparison pane.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.ScrollState

internal data class ComparisonScrollStates(
    val leftVertical: ScrollState,
    val leftHorizontal: ScrollState,
    val rightVertical: ScrollState,
    val rightHorizontal: ScrollState,
)
