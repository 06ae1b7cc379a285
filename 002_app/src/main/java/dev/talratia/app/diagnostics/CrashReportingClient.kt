/*
 * The interface the consent controller uses to switch crash reporting on and off.
 */
package dev.talratia.app.diagnostics

interface CrashReportingClient {
    fun enable()
    fun disable()
}
