/*
 * Opens a directory in the platform file manager, trying AWT Desktop first and falling back to an
 * OS-specific command chosen from the os.name property.
 */
package dev.talratia.app.domain.usecase

import java.awt.Desktop
import java.io.File

class OpenFolderUseCase() {
    enum class OS {
        WINDOWS,
        MACOS,
        LINUX,
        UNKNOWN
    }

    val operatingSystem: OS
        get() {
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("win") -> OS.WINDOWS
                os.contains("mac") -> OS.MACOS
                os.contains("nix") || os.contains("nux") || os.contains("aix") -> OS.LINUX
                else -> OS.UNKNOWN
            }
        }

    fun openFolder(directory: String) {
        val target = File(directory)
        // A missing path is ignored without any error.
        if (!target.exists()) return

        if (Desktop.isDesktopSupported()) {
            // Any exception from open falls through to the command fallback instead of
            // propagating.
            runCatching {
                Desktop.getDesktop().open(target)
            }
                .onSuccess { return }
        }

        val fallbackCommand = when (operatingSystem) {
            OS.MACOS -> listOf("open", target.absolutePath)
            OS.WINDOWS -> listOf("explorer", target.absolutePath)
            OS.LINUX -> listOf("xdg-open", target.absolutePath)
            OS.UNKNOWN -> emptyList()
        }

        if (fallbackCommand.isEmpty()) return

        // Launch errors are swallowed, and the started process is neither awaited nor checked.
        runCatching {
            ProcessBuilder(fallbackCommand)
                .redirectErrorStream(true)
                .start()
        }
    }
}
