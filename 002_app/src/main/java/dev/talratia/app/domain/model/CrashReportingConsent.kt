/*
 * Crash-reporting consent states; updateConsent only ever writes GRANTED or DENIED.
 */
package dev.talratia.app.domain.model

enum class CrashReportingConsent {
    UNDECIDED,
    GRANTED,
    DENIED
}
