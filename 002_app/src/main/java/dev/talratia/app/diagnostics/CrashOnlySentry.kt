/*
 * Sets up the Sentry SDK to report crashes only. configureCrashOnlySentry turns off data
 * collection, tracing and profiling, but keeps the uncaught exception handler and stack traces. It
 * also installs a beforeSend hook. That hook drops every event not marked as crashed and clears
 * the hint's attachments. It then passes the event through sanitizeCrashEvent, which blanks user,
 * request, context, exception and per-frame details before returning the same event for sending.
 */
@file:JvmName("SentryCrashReportingClientKt")

package dev.talratia.app.diagnostics

import io.sentry.SentryEvent
import io.sentry.SentryOptions

fun configureCrashOnlySentry(options: SentryOptions) {
    options.dsn = "https://<public-key>@sentry.example/<project-id>"
    options.release = "Snapper@1.0.3"
    options.environment = "production"
    options.isDebug = false

    // Crash reports only: no PII, breadcrumbs, sessions or tracing.
    options.isSendDefaultPii = false
    options.isAttachServerName = false
    options.isAttachThreads = false
    options.isSendModules = false
    options.maxBreadcrumbs = 0
    options.isEnableUserInteractionBreadcrumbs = false
    options.isEnableUserInteractionTracing = false
    options.isEnableAutoSessionTracking = false
    options.isSendClientReports = false
    options.isEnableExternalConfiguration = false
    options.isEnableScopePersistence = false
    options.isEnableScreenTracking = false
    options.isCaptureOpenTelemetryEvents = false
    options.maxRequestBodySize = SentryOptions.RequestSize.NONE

    // A sample rate of 0.0 selects no transactions and no profiles, so nothing beyond error events
    // is captured.
    options.tracesSampleRate = 0.0
    options.profilesSampleRate = 0.0
    options.profileSessionSampleRate = 0.0

    options.isEnableUncaughtExceptionHandler = true
    options.isAttachStacktrace = true

    // Returning null from beforeSend discards the event, so handled errors and plain messages are
    // dropped and only events with isCrashed true continue.
    options.beforeSend = SentryOptions.BeforeSendCallback { event, hint ->
        if (event.isCrashed.not()) {
            null
        } else {
            // The attachments, screenshot, view hierarchy, thread dump and replay are cleared from
            // the hint so none of them is uploaded with the crash.
            hint.clearAttachments()
            hint.screenshot = null
            hint.viewHierarchy = null
            hint.threadDump = null
            hint.replayRecording = null
            sanitizeCrashEvent(event)
        }
    }
}

fun sanitizeCrashEvent(event: SentryEvent): SentryEvent {
    event.user = null
    event.request = null
    event.serverName = null
    event.breadcrumbs = emptyList()
    event.extras = emptyMap()
    event.tags = emptyMap()
    event.message = null
    event.logger = null
    event.transaction = null
    event.modules = emptyMap()

    // The keys are copied into a list first, because removing entries from contexts while
    // iterating over its own entries would change the map mid-iteration.
    val contextNames = event.contexts.entries.map { it.key }
    contextNames.forEach(event.contexts::remove)

    // orEmpty() turns a null exception list into a no-op. Within each frame, the function, file
    // name and line number are left in place.
    event.exceptions.orEmpty().forEach { exception ->
        exception.value = null
        exception.threadId = null
        exception.mechanism?.let { mechanism ->
            mechanism.description = null
            mechanism.helpLink = null
            mechanism.meta = emptyMap()
            mechanism.data = emptyMap()
        }
        exception.stacktrace?.let { stacktrace ->
            stacktrace.registers = emptyMap()
            stacktrace.frames.orEmpty().forEach { frame ->
                frame.absPath = null
                frame.setPackage(null)
                frame.preContext = emptyList()
                frame.contextLine = null
                frame.postContext = emptyList()
                frame.vars = emptyMap()
                frame.lock = null
            }
        }
    }
    return event
}
