/*
 * Compile-time constants for app identity, version, update-manifest settings and feature flags;
 * BuildConfigFeatureFlagRepository reads FeatureFlags.JIRA from here.
 */
package dev.talratia.app

object BuildConfig {
    const val APP_NAME = "Snapper"
    const val APP_VERSION = "1.0.3"
    const val APP_BUILD_NUMBER: Int = 3
    const val JIRA_OAUTH_BROKER_URL = ""
    const val UPDATE_MANIFEST_URL = "https://updates.example/api/inst/v1/apps/snapper/manifest"
    const val ALLOW_INSECURE_UPDATE_MANIFEST = false

    object FeatureFlags {
        const val JIRA = false
    }
}
