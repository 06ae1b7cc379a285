/*
 * Immutable snapshot of update progress: the phase, the current offer, bytes received against an
 * optional total, and a message.
 */
package dev.talratia.app.update

import dev.talratia.app.domain.model.UpdateCheckOutcome

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.Idle,
    val offer: UpdateCheckOutcome.Available? = null,
    val received: Long = 0,
    val total: Long? = null,
    val message: String? = null,
)
