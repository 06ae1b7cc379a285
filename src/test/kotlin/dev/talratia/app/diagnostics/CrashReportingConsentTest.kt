/*
 * Runs CrashReportingController against a recording client and a consent file in a temporary
 * directory, using three controllers in turn as three launches. Nothing is enabled before consent
 * is given. Granting consent enables reporting and saves the choice, and the next launch enables
 * reporting on start. A saved refusal leaves the client untouched.
 */
package dev.talratia.app.diagnostics

import dev.talratia.app.data.repository.CrashReportingConsentRepository
import dev.talratia.app.domain.model.CrashReportingConsent
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class CrashReportingConsentTest {
    /**
     * Records each enable and disable call in order, so the assertions can compare the exact
     * sequence.
     */
    private class RecordingClient : CrashReportingClient {
        val calls = mutableListOf<String>()
        override fun enable() { calls += "enable" }
        override fun disable() { calls += "disable" }
    }

    @Test
    fun grantedConsentStartsReportingAndIsRememberedDeclinedDoesNot() {
        // The file sits in a snapper folder inside the temp directory, and the test ends by
        // deleting that temp directory, two parents up.
        val file = File(Files.createTempDirectory("snapper-config").toFile(), "snapper/diagnostics.properties")
        val first = RecordingClient()
        val controller = CrashReportingController(CrashReportingConsentRepository(file), first)
        controller.startIfConsented()
        assertEquals(emptyList(), first.calls)
        controller.updateConsent(true)
        assertEquals(listOf("enable"), first.calls)

        // The next start reads the saved choice and starts reporting on its own.
        val restarted = RecordingClient()
        CrashReportingController(CrashReportingConsentRepository(file), restarted).apply {
            assertEquals(CrashReportingConsent.GRANTED, consent.value)
            startIfConsented()
            // Withdrawing consent calls disable and saves DENIED, which the third controller reads
            // back.
            updateConsent(false)
        }
        assertEquals(listOf("enable", "disable"), restarted.calls)

        val declined = RecordingClient()
        CrashReportingController(CrashReportingConsentRepository(file), declined).apply {
            assertEquals(CrashReportingConsent.DENIED, consent.value)
            startIfConsented()
        }
        assertEquals(emptyList(), declined.calls)
        file.parentFile.parentFile.deleteRecursively()
    }
}
