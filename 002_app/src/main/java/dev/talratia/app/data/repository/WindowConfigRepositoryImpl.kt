/*
 * Saves the window's position, size and dark-mode flag to a window.properties file in a per-OS
 * config directory, and reads them back with defaults. getConfig and saveConfig both use the same
 * file under dir.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.domain.model.WindowConfig
import dev.talratia.app.domain.repository.WindowConfigRepository
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

class WindowConfigRepositoryImpl(
    private val dir: File = defaultConfigDir(),
) : WindowConfigRepository {

    private companion object {
        fun defaultConfigDir(): File {
            val home = System.getProperty("user.home")
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("mac") -> File(home, "Library/Application Support/Snapper")
                // On Windows, APPDATA is used when set, else home/AppData/Roaming; other systems
                // use XDG_CONFIG_HOME or home/.config.
                os.contains("win") -> File(System.getenv("APPDATA") ?: File(home, "AppData/Roaming").path, "Snapper")
                else -> File(System.getenv("XDG_CONFIG_HOME") ?: File(home, ".config").path, "snapper")
            }
        }
    }

    private val configFile = File(dir, "window.properties")

    init {
        // The directory is created up front so that saveConfig can open the file for writing.
        if (!dir.exists()) dir.mkdirs()
    }

    override fun getConfig(): WindowConfig {
        val props = Properties()
        if (configFile.exists()) {
            FileInputStream(configFile).use { props.load(it) }
        }
        // Missing or unparsable values fall back: x and y stay null, size defaults to 1280 by 800,
        // and darkMode to false; for example, width="abc" gives 1280.
        return WindowConfig(
            x = props.getProperty("x")?.toFloatOrNull(),
            y = props.getProperty("y")?.toFloatOrNull(),
            width = props.getProperty("width")?.toFloatOrNull() ?: 1280f,
            height = props.getProperty("height")?.toFloatOrNull() ?: 800f,
            darkMode = props.getProperty("darkMode")?.toBoolean() ?: false,
        )
    }

    override fun saveConfig(config: WindowConfig) {
        val props = Properties()
        // A null position is left out, so a later getConfig returns null.
        config.x?.let { props.setProperty("x", it.toString()) }
        config.y?.let { props.setProperty("y", it.toString()) }
        props.setProperty("width", config.width.toString())
        props.setProperty("height", config.height.toString())
        props.setProperty("darkMode", config.darkMode.toString())
        // Each save writes a fresh Properties object, so the whole file is replaced.
        FileOutputStream(configFile).use { props.store(it, null) }
    }
}
