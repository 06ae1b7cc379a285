/*
 * When the Compose effect is disposed, closes every LiveSession stored in the snapshot map without
 * removing its entries.
 */
package dev.talratia.app.ui.devices

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import dev.talratia.mirroring.LiveSession

private class SessionsDisposer(private val sessions: SnapshotStateMap<String, LiveSession>) : DisposableEffectResult {
    override fun dispose() {
        sessions.values.forEach { it.close() }
    }
}
