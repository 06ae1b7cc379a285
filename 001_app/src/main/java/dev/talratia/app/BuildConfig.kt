/*
 * Compile-time constants for the app's name, version and build number, the update manifest
 * endpoint and its insecure-fetch switch, and feature flags.
 */
package dev.talratia.app

object BuildConfig {
    const val APP_NAME = "Snapper"
    const val APP_VERSION = "1.0.5"
    const val APP_BUILD_NUMBER = 5
    const val JIRA_OAUTH_BROKER_URL: String = ""
    const val UPDATE_MANIFEST_URL = "https://updates.example/api/inst/v1/apps/snapper/manifest"
    const val ALLOW_INSECURE_UPDATE_MANIFEST = false

    object FeatureFlags {
        const val JIRA = false
        const val LIVE_DEVICES = false
    }
}
