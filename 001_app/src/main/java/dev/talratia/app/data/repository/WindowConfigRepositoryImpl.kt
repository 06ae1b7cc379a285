/*
 * Stores window position, size and dark-mode flag in a properties file under a per-OS config
 * directory. getConfig falls back to defaults for missing or unparsable values, and saveConfig
 * rewrites the whole file atomically.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.domain.model.WindowConfig
import dev.talratia.app.domain.repository.WindowConfigRepository
import java.io.File
import java.io.IOException
import java.util.Properties

class WindowConfigRepositoryImpl(
    private val dir: File = defaultConfigDir(),
) : WindowConfigRepository {

    private val configFile = File(dir, "window.properties")

    private companion object {
        // Checks for macOS first, then Windows (APPDATA, or home AppData/Roaming if unset),
        // otherwise XDG_CONFIG_HOME or home .config.
        fun defaultConfigDir(): File {
            val home = System.getProperty("user.home")
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("mac") -> File(home, "Library/Application Support/Snapper")
                os.contains("win") -> File(System.getenv("APPDATA") ?: File(home, "AppData/Roaming").path, "Snapper")
                else -> File(System.getenv("XDG_CONFIG_HOME") ?: File(home, ".config").path, "snapper")
            }
        }
    }

    /**
     * The atomic save creates its temporary file inside this directory, so the directory has to
     * exist first.
     */
    init {
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    override fun getConfig(): WindowConfig {
        val props = Properties()
        if (configFile.exists()) {
            // A failed read is ignored, so keys loaded before the failure stay and the rest take
            // defaults.
            try {
                configFile.inputStream().use { props.load(it) }
            } catch (_: IOException) {
            } catch (_: IllegalArgumentException) {
            }
        }
        // Each key is parsed on its own: width=abc with height=900 gives 1280 by 900, and darkMode
        // is true only for the text "true" in any case.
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
        val x = config.x
        val y = config.y
        // NaN fails both comparisons and infinities exceed MAX_VALUE, so only finite pairs are
        // written; otherwise neither is saved and both read back as null.
        if (x != null && y != null && Math.abs(x) <= Float.MAX_VALUE && Math.abs(y) <= Float.MAX_VALUE) {
            props.setProperty("x", x.toString())
            props.setProperty("y", y.toString())
        }
        props.setProperty("width", config.width.toString())
        props.setProperty("height", config.height.toString())
        props.setProperty("darkMode", config.darkMode.toString())
        // Atomic config write.
        WorkspaceFileStorage().writeAtomic(configFile) { output ->
            props.store(output, null)
        }
    }
}
