/*
 * Cleanup result for a DisposableEffect that, on dispose, sets the update gate's checkpoint to
 * null, doing nothing when no gate was given.
 */
package dev.talratia.app.ui.main

import androidx.compose.runtime.DisposableEffectResult

import dev.talratia.app.update.UpdateRestartGate

internal class MainScreenUpdateGateDisposable(
    private val updateGate: UpdateRestartGate?,
) : DisposableEffectResult {
    override fun dispose() {
        updateGate?.checkpoint = null
    }
}
