/*
 * Turns AndroidRecordingCoordinator.retrySave into a no-argument function value that calls the
 * stored coordinator.
 */
package dev.talratia.app.ui.main

import dev.talratia.app.video.AndroidRecordingCoordinator

internal class RetrySaveRef(
    private val coordinator: AndroidRecordingCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.retrySave()
    }
}
