/*
 * Enumerates the feature flags the app defines: JIRA and LIVE_DEVICES.
 */
package dev.talratia.app.domain.model

enum class FeatureFlag {
    JIRA,
    LIVE_DEVICES,
}
