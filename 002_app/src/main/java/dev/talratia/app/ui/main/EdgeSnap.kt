/*
 * Pairs an edge snap point with an integer strength; no range is enforced.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.geometry.Offset

data class EdgeSnap(
    val point: Offset,
    val strength: Int,
)
