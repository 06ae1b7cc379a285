/*
 * Holds an update installer's URI and SHA-256 digest, and rejects at construction any digest that
 * is not exactly 64 hexadecimal characters.
 */
package dev.talratia.app.domain.model

import java.net.URI

data class UpdateInstallerArtifact(
    val url: URI,
    val sha256: String,
) {
    init {
        require(sha256.matches(SHA_256_PATTERN)) { "Invalid update SHA-256" }
    }

    private companion object {
        val SHA_256_PATTERN = Regex("[0-9a-fA-F]{64}")
    }
}
