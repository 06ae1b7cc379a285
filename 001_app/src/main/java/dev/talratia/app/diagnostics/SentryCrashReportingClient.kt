/*
 * Configures Sentry so that only crash events leave the app, with tracing, profiling, session
 * tracking, breadcrumbs and client reports turned off. configureCrashOnlySentry sets the options
 * and installs a beforeSend callback. That callback drops every event not marked as crashed. For
 * crashes, it clears the hint's attachments and captured artifacts, then hands the event to
 * sanitizeCrashEvent, which blanks user, request, context and per-frame data in place before the
 * event is sent.
 */
package dev.talratia.app.diagnostics

import dev.talratia.app.BuildConfig
import io.sentry.SentryEvent
import io.sentry.SentryOptions

fun configureCrashOnlySentry(options: SentryOptions) {
    options.dsn = "https://examplePublicKey@o0.ingest.sentry.io/0"
    options.release = "${BuildConfig.APP_NAME}@${BuildConfig.APP_VERSION}"
    options.environment = "production"
    options.isDebug = false
    options.isSendDefaultPii = false
    options.isAttachServerName = false
    options.isAttachThreads = false
    options.isSendModules = false
    // Zero breadcrumbs keeps no trail of earlier actions, and sanitizeCrashEvent also empties the
    // event's breadcrumb list.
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
    options.tracesSampleRate = 0.0
    options.profilesSampleRate = 0.0
    options.profileSessionSampleRate = 0.0
    // The uncaught exception handler stays on because crash events are the only ones the
    // beforeSend callback lets through.
    options.isEnableUncaughtExceptionHandler = true
    options.isAttachStacktrace = true
    // Only crash events are sent, stripped of attachments and identifying data.
    options.beforeSend = SentryOptions.BeforeSendCallback { event, hint ->
        if (!event.isCrashed) {
            // Returning null from beforeSend discards the event, so handled errors and plain
            // messages are not sent.
            null
        } else {
            hint.clearAttachments()
            hint.screenshot = null
            hint.viewHierarchy = null
            hint.threadDump = null
            hint.replayRecording = null
            sanitizeCrashEvent(event)
        }
    }
}

/**
 * Mutates the given event in place and returns that same instance, which beforeSend passes on for
 * sending.
 */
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
    event.setModules(emptyMap())

    // The keys are copied into a list first, so removals happen after iteration over the entry set
    // has finished.
    val contextKeys = event.contexts.entrySet().map { it.key }
    contextKeys.forEach { key -> event.contexts.remove(key) }

    // A null exception list is treated as empty. Frames keep any fields not cleared here but lose
    // source context, variables and absolute paths.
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
