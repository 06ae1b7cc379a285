/*
 * Result of an update check: either up to date, or an available version with its download URI and
 * optional extras.
 */
package dev.talratia.app.domain.model

import java.net.URI

sealed interface UpdateCheckOutcome {
    data object UpToDate : UpdateCheckOutcome

    data class Available(
        val version: SemanticVersion,
        val downloadUrl: URI,
        val releaseNotesUrl: URI?,
        val installer: UpdateInstallerArtifact? = null,
    ) : UpdateCheckOutcome
}
