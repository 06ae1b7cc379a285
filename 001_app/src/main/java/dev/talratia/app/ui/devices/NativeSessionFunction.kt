/*
 * Keeps nativeSession as a value mapping two strings to a LiveSession.
 */
package dev.talratia.app.ui.devices

import dev.talratia.mirroring.LiveSession

private val NativeSessionFunction: (String, String) -> LiveSession = ::nativeSession
