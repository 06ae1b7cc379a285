/*
 * Provides two text labels for the comparison toolbar, both set at 11.sp. Each label picks one of
 * two fixed strings from a single boolean the caller passes in.
 */
package dev.talratia.app.ui.main

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Label of the comparison toolbar's choose-reference button; it tells while an import runs. */
@Composable
fun ChooseReferenceLabel(inProgress: Boolean) {
    Text(if (inProgress) "Importing reference…" else "Choose reference", fontSize = 11.sp)
}

/** Label of the comparison toolbar's scroll-sync toggle. */
@Composable
fun SyncToggleLabel(syncViewport: Boolean) {
    Text(if (syncViewport) "Sync on" else "Sync off", fontSize = 11.sp)
}
