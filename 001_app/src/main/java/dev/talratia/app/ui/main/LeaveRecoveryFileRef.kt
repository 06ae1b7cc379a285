/*
 * Exposes AndroidRecordingCoordinator.leaveRecoveryFile as a no-argument function value, calling
 * it on the stored coordinator each time.
 */
package dev.talratia.app.ui.main

import dev.talratia.app.video.AndroidRecordingCoordinator

internal class LeaveRecoveryFileRef(
    private val coordinator: AndroidRecordingCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.leaveRecoveryFile()
    }
}
