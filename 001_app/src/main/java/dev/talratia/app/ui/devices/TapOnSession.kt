/*
 * Passes a tap at x, y, with its frame token, straight to the session.
 */
package dev.talratia.app.ui.devices

import dev.talratia.mirroring.LiveFrame
import dev.talratia.mirroring.LiveSession

internal suspend fun sendTap(session: LiveSession, token: LiveFrame, x: Int, y: Int) {
    session.tap(token, x, y)
}
