/*
 * Works out the host operating system from the os.name property and opens a directory in that
 * system's file browser by launching explorer, open or xdg-open as a separate process.
 */
package dev.talratia.app.domain.usecase

class OpenFolderUseCase {
    enum class OS {
        WINDOWS,
        MACOS,
        LINUX,
        UNKNOWN
    }

    val operatingSystem: OS
        get() {
            // The property is read on every access, and lowercasing lets "Mac OS X" match "mac".
            val osName = System.getProperty("os.name").lowercase()
            return when {
                osName.contains("win") -> OS.WINDOWS
                osName.contains("mac") -> OS.MACOS
                osName.contains("nix") || osName.contains("nux") || osName.contains("aix") -> OS.LINUX
                else -> OS.UNKNOWN
            }
        }

    fun openFolder(directory: String) {
        // Путь передаётся отдельным аргументом, чтобы пробелы в нём не разбивали команду
        when (operatingSystem) {
            OS.WINDOWS -> Runtime.getRuntime().exec(arrayOf("explorer", directory))
            OS.MACOS -> Runtime.getRuntime().exec(arrayOf("open", directory))
            OS.LINUX -> Runtime.getRuntime().exec(arrayOf("xdg-open", directory))
            // Unrecognised systems return silently, with no process and no error.
            OS.UNKNOWN -> {}
        }
    }
}
