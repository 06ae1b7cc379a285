/*
 * Holds crash-reporting consent in a StateFlow seeded from the repository at construction and
 * switches the client on or off to match it.
 */
package dev.talratia.app.diagnostics

import dev.talratia.app.data.repository.CrashReportingConsentRepository
import dev.talratia.app.domain.model.CrashReportingConsent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CrashReportingController(
    private val repository: CrashReportingConsentRepository,
    private val client: CrashReportingClient
) {
    private val _consent = MutableStateFlow(repository.getConsent())

    val consent: StateFlow<CrashReportingConsent> = _consent.asStateFlow()

    /**
     * Call this at startup; UNDECIDED and DENIED both leave the client untouched.
     */
    fun startIfConsented() {
        if (_consent.value == CrashReportingConsent.GRANTED) {
            client.enable()
        }
    }

    @Synchronized
    fun updateConsent(granted: Boolean) {
        val nextConsent =
            if (granted) {
                CrashReportingConsent.GRANTED
            } else {
                CrashReportingConsent.DENIED
            }
        // Consent is saved before the flow and the client change, and @Synchronized stops
        // concurrent updates from interleaving these three steps.
        repository.saveConsent(nextConsent)
        _consent.value = nextConsent
        if (granted) {
            client.enable()
        } else {
            client.disable()
        }
    }
}
