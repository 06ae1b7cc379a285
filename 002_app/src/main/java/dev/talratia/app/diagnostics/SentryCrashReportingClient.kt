/*
 * Adapts CrashReportingClient to the global Sentry SDK. The isEnabled checks make repeated calls
 * no-ops, and runCatching swallows failures from init or close.
 */
package dev.talratia.app.diagnostics

import io.sentry.Sentry

class SentryCrashReportingClient : CrashReportingClient {
    override fun enable() {
        if (Sentry.isEnabled()) return
        runCatching {
            Sentry.init { options -> configureCrashOnlySentry(options) }
        }
    }

    override fun disable() {
        if (Sentry.isEnabled()) {
            runCatching { Sentry.close() }
        }
    }
}
