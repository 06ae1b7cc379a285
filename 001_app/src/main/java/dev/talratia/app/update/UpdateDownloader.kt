/*
 * Downloads an installer disk image into the update folder and verifies it against the expected
 * SHA-256 before use. The result is named after the lowercase hash, so a cached file with the
 * right contents is returned without any network access. Bytes stream into a temporary part file
 * while the hash and size are tracked. Only a fully checked file is atomically moved into place,
 * and the temporary file is removed on every exit path.
 */
package dev.talratia.app.update

import dev.talratia.app.domain.model.UpdateInstallerArtifact
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class UpdateDownloader(
    private val directory: File = updateDirectory(),
    private val allowLocalHttp: Boolean = false,
) {
    fun download(artifact: UpdateInstallerArtifact, progress: (Long, Long?) -> Unit): File {
        directory.mkdirs()
        val destination = File(directory, "${artifact.sha256.lowercase()}.dmg")
        if (destination.isFile && sha256(destination) == artifact.sha256.lowercase()) return destination

        val temporary = Files.createTempFile(directory.toPath(), "download-", ".part").toFile()
        try {
            var currentUri = artifact.url
            // Runs at most six requests: the first one plus up to five redirects. A redirect on
            // the last pass fails the check below.
            for (redirect in 0..MAX_REDIRECTS) {
                // Checked on every pass, so each redirect target must meet the same rule.
                require(currentUri.scheme == "https" || (allowLocalHttp && currentUri.scheme == "http" && currentUri.host == "127.0.0.1")) { "Installer must use HTTPS" }
                require(currentUri.userInfo == null) { "Invalid installer URL" }
                val connection = currentUri.toURL().openConnection() as HttpURLConnection
                // Redirects are handled by hand so that each Location can be validated.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                try {
                    if (connection.responseCode in listOf(301, 302, 303, 307, 308)) {
                        check(redirect < MAX_REDIRECTS) { "Too many download redirects" }
                        val next = currentUri.resolve(requireNotNull(connection.getHeaderField("Location")))
                        // A redirect may change only the path or query, never the scheme, host or
                        // port.
                        require(next.scheme == currentUri.scheme && next.host == currentUri.host && next.port == currentUri.port) { "Unexpected installer redirect" }
                        currentUri = next
                        continue
                    }
                    check(connection.responseCode == 200) { "Download failed: HTTP ${connection.responseCode}" }
                    val length = connection.contentLengthLong.takeIf { it >= 0 }
                    // A declared length must be from 1 to MAX_BYTES. An absent length leaves the
                    // size limit to the read loop.
                    require(length == null || length in 1..MAX_BYTES) { "Invalid installer size" }
                    val digest = MessageDigest.getInstance("SHA-256")
                    var received = 0L
                    // This is 900 seconds, an overall limit on reading the whole body, separate
                    // from the per-read timeout.
                    val deadline = System.nanoTime() + 900_000_000_000L
                    connection.inputStream.use { input ->
                        FileOutputStream(temporary).use { output ->
                            val buffer = ByteArray(65_536)
                            while (true) {
                                if (Thread.currentThread().isInterrupted) throw InterruptedException("Download cancelled")
                                if (System.nanoTime() >= deadline) error("Download timed out")
                                val count = input.read(buffer)
                                if (count < 0) break
                                received += count
                                require(received <= MAX_BYTES) { "Installer is too large" }
                                digest.update(buffer, 0, count)
                                output.write(buffer, 0, count)
                                // length is null when the server gave no size.
                                progress(received, length)
                            }
                        }
                    }
                    // With a declared length, the byte count must match it exactly.
                    require(received > 0 && (length == null || received == length)) { "Incomplete download" }
                    require(digest.digest().hex() == artifact.sha256.lowercase()) { "Installer checksum does not match" }
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                    return destination
                } finally {
                    connection.disconnect()
                }
            }
            // Only satisfies the return type, since each pass above continues, returns or throws.
            error("Download failed")
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // what is left of a failed download.
            temporary.delete()
        }
    }

    companion object {
        const val MAX_BYTES = 200_000_000L
        private const val MAX_REDIRECTS = 5

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val size = input.read(buffer)
                    if (size < 0) break
                    digest.update(buffer, 0, size)
                }
            }
            return digest.digest().hex()
        }

        /**
         * Writes two lowercase hex digits per byte, matching the lowercased expected hash.
         */
        private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
    }
}
