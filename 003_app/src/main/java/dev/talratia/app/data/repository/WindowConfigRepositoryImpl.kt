/*
 * Stores the window's position, size and dark-mode flag as a Java properties file in a
 * per-platform config directory. The directory is resolved and created when the repository is
 * constructed, so reads and writes do not create it themselves. getConfig reads whichever keys are
 * present and fills in defaults for the rest, while saveConfig rewrites the whole file from the
 * given config.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.domain.model.WindowConfig
import dev.talratia.app.domain.repository.WindowConfigRepository
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

class WindowConfigRepositoryImpl : WindowConfigRepository {
  private val dir = resolveConfigDir()
  private val configFile = File(dir, "window.properties")

  init {
    if (!dir.exists()) dir.mkdirs()
  }

  // Per-platform configuration directory (macOS, Windows, XDG elsewhere).
  private fun resolveConfigDir(): File {
    val home = System.getProperty("user.home")
    // Matching is done on substrings of the lowercased OS name, with mac checked before win; for
    // example "Mac OS X" takes the first branch.
    val os = System.getProperty("os.name").lowercase()

    return when {
      os.contains("mac") -> File(home, "Library/Application Support/Snapper")
      os.contains("win") -> {
        val appData = System.getenv("APPDATA") ?: File(home, "AppData/Roaming").path
        File(appData, "Snapper")
      }

      else -> {
        val xdgConfig = System.getenv("XDG_CONFIG_HOME") ?: File(home, ".config").path
        File(xdgConfig, "snapper")
      }
    }
  }

  override fun getConfig(): WindowConfig {
    return Properties().apply {
      if (configFile.exists()) {
        // If the file is missing, the Properties object stays empty, so every field takes its
        // default value.
        FileInputStream(configFile).use { load(it) }
      }
    }.run {
      // A number that cannot be parsed becomes null and is then treated like a missing key, so a
      // width of "abc" gives 800f.
      WindowConfig(
        x = getProperty("x")?.toFloatOrNull(),
        y = getProperty("y")?.toFloatOrNull(),
        width = getProperty("width")?.toFloatOrNull() ?: 800f,
        height = getProperty("height")?.toFloatOrNull() ?: 600f,
        darkMode = getProperty("darkMode")?.toBoolean() ?: false,
      )
    }
  }

  override fun saveConfig(config: WindowConfig) {
    val props = Properties().apply {
      // A null position is left out, so it reads back as null.
      config.x?.let { setProperty("x", it.toString()) }
      config.y?.let { setProperty("y", it.toString()) }
      setProperty("width", config.width.toString())
      setProperty("height", config.height.toString())
      setProperty("darkMode", config.darkMode.toString())
    }

    // Opening the stream truncates the file, so a key that was not set above, such as a now-null
    // x, is removed from disk.
    FileOutputStream(configFile).use { props.store(it, null) }
  }
}
