/*
 * Reads and writes the saved adb path as a single adbPath entry in a properties file inside a
 * config folder chosen per OS. getSettings never throws on a missing or unreadable file and
 * returns a blank path instead. saveSettings creates the folder first and then overwrites the
 * whole file.
 */
package dev.talratia.adb

import java.io.File
import java.io.IOException
import java.util.Properties

/**
 * Keeps the adb path in adb.properties, in the config folder the other settings use.
 */
class AdbSettingsRepository(
    private val dir: File = defaultConfigDir(),
) {

    private val configFile = File(dir, "adb.properties")

    private companion object {
        fun defaultConfigDir(): File {
            val home = System.getProperty("user.home")
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("mac") -> File(home, "Library/Application Support/Snapper")
                // When APPDATA is unset, the folder falls back to AppData/Roaming under the home
                // folder. In the same way, XDG_CONFIG_HOME falls back to ~/.config on the next
                // line.
                os.contains("win") -> File(System.getenv("APPDATA") ?: File(home, "AppData/Roaming").path, "Snapper")
                else -> File(System.getenv("XDG_CONFIG_HOME") ?: File(home, ".config").path, "snapper")
            }
        }
    }

    fun getSettings(): AdbSettings {
        val props = Properties()
        if (configFile.exists()) {
            try {
                configFile.inputStream().use { props.load(it) }
            } catch (_: IOException) {
            } catch (_: IllegalArgumentException) {
            }
        }
        // A missing key, a missing file or a failed load all give an empty path, and an empty path
        // means adb is searched for automatically.
        return AdbSettings(adbPath = props.getProperty("adbPath").orEmpty())
    }

    fun saveSettings(settings: AdbSettings) {
        dir.mkdirs()
        val props = Properties()
        props.setProperty("adbPath", settings.adbPath)
        configFile.outputStream().use { props.store(it, null) }
    }
}
