/*
 * Stores the user's crash-reporting decision in a properties file under a per-OS configuration
 * directory. getConsent treats a missing file or an absent or unknown value as undecided.
 * saveConsent writes only an explicit grant or denial and replaces the whole file.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.domain.model.CrashReportingConsent
import java.io.File
import java.util.Properties

class CrashReportingConsentRepository(
    private val settingsFile: File = File(resolveConfigDir(), "diagnostics.properties"),
) {

    fun getConsent(): CrashReportingConsent {
        // No file exists until a decision is saved.
        if (!settingsFile.isFile) return CrashReportingConsent.UNDECIDED
        val properties = Properties()
        settingsFile.inputStream().use(properties::load)
        return when (properties.getProperty(CONSENT_KEY)) {
            CONSENT_GRANTED -> CrashReportingConsent.GRANTED
            CONSENT_DENIED -> CrashReportingConsent.DENIED
            else -> CrashReportingConsent.UNDECIDED
        }
    }

    fun saveConsent(consent: CrashReportingConsent) {
        // Undecided means nothing is stored, so passing it throws IllegalArgumentException.
        require(consent != CrashReportingConsent.UNDECIDED) {
            "Only an explicit crash-reporting decision can be persisted."
        }
        // Creates the directory on first save; if that fails, opening the stream throws.
        settingsFile.parentFile?.mkdirs()
        val properties = Properties().apply {
            setProperty(
                CONSENT_KEY,
                if (consent == CrashReportingConsent.GRANTED) CONSENT_GRANTED else CONSENT_DENIED,
            )
        }
        settingsFile.outputStream().use { properties.store(it, null) }
    }

    companion object {
        private const val CONSENT_KEY = "crashReportingConsent"
        private const val CONSENT_GRANTED = "granted"
        private const val CONSENT_DENIED = "denied"

        // Per-OS user configuration directory for the app.
        private fun resolveConfigDir(): File {
            val home = System.getProperty("user.home")
            // Matching uses substrings of the lowercased name, so "Mac OS X" takes the first
            // branch, "Windows 11" the second, and anything else the XDG layout.
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("mac") -> File(home, "Library/Application Support/Snapper")
                os.contains("win") -> File(
                    System.getenv("APPDATA") ?: File(home, "AppData/Roaming").path,
                    "Snapper",
                )
                else -> File(
                    System.getenv("XDG_CONFIG_HOME") ?: File(home, ".config").path,
                    "snapper",
                )
            }
        }
    }
}
