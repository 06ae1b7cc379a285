/*
 * Pairs a resolved image-space point with the edge snap applied to it, or null when there is none.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.geometry.Offset

data class ResolvedImagePosition(
    val point: Offset,
    val snap: EdgeSnap?
)
