/*
 * Opens a file with the desktop's default handler, trying java.awt.Desktop first and falling back
 * to an open command chosen from the OS name. The OS name and both launch actions are constructor
 * parameters with real defaults, so tests can substitute them. A missing file does nothing, and so
 * does an unknown OS once Desktop fails.
 */
package dev.talratia.app.domain.usecase

import dev.talratia.app.domain.model.DesktopOperatingSystem
import dev.talratia.app.domain.model.detectDesktopOperatingSystem

import java.awt.Desktop
import java.io.File

class ShareFileUseCase(
    private val osName: String = System.getProperty("os.name"),
    private val desktopOpen: (File) -> Boolean = ::openWithDesktop,
    private val commandStart: (List<String>) -> Unit = ::startCommand
) {
    fun share(file: File) {
        if (!file.exists()) return
        if (desktopOpen(file)) return

        // Fall back to the platform's own open command when Desktop could not open the file
        val command = when (detectDesktopOperatingSystem(osName)) {
            DesktopOperatingSystem.MACOS -> listOf("open", file.absolutePath)
            DesktopOperatingSystem.WINDOWS -> listOf("rundll32", "url.dll,FileProtocolHandler", file.absolutePath)
            DesktopOperatingSystem.LINUX -> listOf("xdg-open", file.absolutePath)
            DesktopOperatingSystem.UNKNOWN -> emptyList()
        }
        if (command.isNotEmpty()) {
            commandStart(command)
        }
    }
}

/**
 * Returns false when Desktop is unsupported or open throws, which makes share use the command
 * fallback.
 */
private fun openWithDesktop(file: File): Boolean {
    if (!Desktop.isDesktopSupported()) return false
    return runCatching {
        Desktop.getDesktop().open(file)
        true
    }.getOrDefault(false)
}

/**
 * Merges stderr into stdout and starts the process without waiting for it or reading its output.
 */
private fun startCommand(command: List<String>) {
    ProcessBuilder(command)
        .redirectErrorStream(true)
        .start()
}
