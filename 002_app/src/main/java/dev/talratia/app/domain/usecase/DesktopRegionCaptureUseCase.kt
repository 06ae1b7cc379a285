/*
 * Captures a user-selected screen region by running the macOS screencapture tool into a temporary
 * PNG and decoding it. A timeout, a non-zero exit, a missing or empty file and an undecodable
 * image each end in IllegalStateException, and the temporary file is deleted on every path.
 */
package dev.talratia.app.domain.usecase

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import javax.imageio.ImageIO

import kotlin.io.readText

class DesktopRegionCaptureUseCase {
    fun captureRegion(): BufferedImage {
        val output = Files.createTempFile("snapper-desktop-capture-", ".png")
        try {
            // The file is removed right away so that only screencapture can create it; its absence
            // afterwards means nothing was captured.
            Files.deleteIfExists(output)
            val process = ProcessBuilder(
                "/usr/sbin/screencapture",
                "-i",
                "-s",
                "-x",
                output.toAbsolutePath().toString(),
            )
                .redirectErrorStream(true)
                .start()

            // The user gets up to two minutes to pick a region before the process is killed.
            val finished = process.waitFor(2, TimeUnit.MINUTES)
            if (!finished) {
                process.destroyForcibly()
                throw IllegalStateException("Desktop region capture timed out.")
            }

            val message = process.inputStream.bufferedReader().readText().trim()
            if (process.exitValue() != 0) {
                throw IllegalStateException("Desktop region capture was cancelled or failed: $message")
            }
            if (Files.notExists(output) || Files.size(output) == 0L) {
                throw IllegalStateException(
                    "Desktop region capture did not produce an image. Check Screen Recording permission."
                )
            }

            return ImageIO.read(output.toFile())
                ?: throw IllegalStateException("Failed to read desktop capture image: $message")
        } finally {
            Files.deleteIfExists(output)
        }
    }
}
