/*
 * Keeps each local project's JiraSettings in its own properties file. load reads that file and
 * fills anything absent or unparsable from the JiraSettings defaults. save writes every field to a
 * temporary file, then moves it over the old one. The local project id is not stored inside the
 * file; it comes from the file name.
 */
package dev.talratia.jira

import dev.talratia.jira.domain.model.JiraSettings
import java.io.File
import java.util.Properties

/**
 * Jira settings kept per local project as `jira/<project id>.properties` in the config folder.
 */
class JiraSettingsStore(
    private val dir: File = File(defaultConfigDir(), "jira"),
) {
    fun load(localProjectId: String): JiraSettings {
        val file = fileOf(localProjectId)
        val props = Properties()
        // A project that was never saved loads as the defaults, carrying only its id.
        if (file.exists()) file.inputStream().use { props.load(it) }
        val defaults = JiraSettings()
        return JiraSettings(
            localProjectId = localProjectId,
            baseUrl = props.getProperty("baseUrl", defaults.baseUrl),
            cloudId = props.getProperty("cloudId", defaults.cloudId),
            accessToken = props.getProperty("accessToken", defaults.accessToken),
            refreshToken = props.getProperty("refreshToken", defaults.refreshToken),
            accessTokenExpiresAtEpochSeconds = props.getProperty("accessTokenExpiresAtEpochSeconds")?.toLongOrNull()
                ?: defaults.accessTokenExpiresAtEpochSeconds,
            accountName = props.getProperty("accountName", defaults.accountName),
            projectKey = props.getProperty("projectKey", defaults.projectKey),
            issueType = props.getProperty("issueType", defaults.issueType),
            connectionId = props.getProperty("connectionId", defaults.connectionId),
            identityRevision = props.getProperty("identityRevision")?.toLongOrNull() ?: defaults.identityRevision,
        )
    }

    fun save(settings: JiraSettings) {
        val props = Properties()
        props.setProperty("baseUrl", settings.baseUrl)
        props.setProperty("cloudId", settings.cloudId)
        props.setProperty("accessToken", settings.accessToken)
        props.setProperty("refreshToken", settings.refreshToken)
        props.setProperty("accessTokenExpiresAtEpochSeconds", settings.accessTokenExpiresAtEpochSeconds.toString())
        props.setProperty("accountName", settings.accountName)
        props.setProperty("projectKey", settings.projectKey)
        props.setProperty("issueType", settings.issueType)
        props.setProperty("connectionId", settings.connectionId)
        props.setProperty("identityRevision", settings.identityRevision.toString())
        // The folder is created on the first save; mkdirs does nothing when it already exists.
        dir.mkdirs()
        // Written beside the target and moved over it, so a failed write leaves the old file.
        val file = fileOf(settings.localProjectId)
        val temporary = File(dir, "${file.name}.tmp")
        temporary.outputStream().use { props.store(it, null) }
        java.nio.file.Files.move(
            temporary.toPath(),
            file.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
        )
    }

    private fun fileOf(localProjectId: String) = File(dir, "$localProjectId.properties")

    private companion object {
        // The same folder the app keeps window.properties in.
        fun defaultConfigDir(): File {
            val home = System.getProperty("user.home")
            val os = System.getProperty("os.name").lowercase()
            // Example: on macOS the folder is under Application Support. On Windows it is under
            // APPDATA, or AppData/Roaming in the home folder. Elsewhere it is under
            // XDG_CONFIG_HOME or ~/.config, with a lower-case name.
            return when {
                os.contains("mac") -> File(home, "Library/Application Support/Snapper")
                os.contains("win") -> File(System.getenv("APPDATA") ?: File(home, "AppData/Roaming").path, "Snapper")
                else -> File(System.getenv("XDG_CONFIG_HOME") ?: File(home, ".config").path, "snapper")
            }
        }
    }
}
