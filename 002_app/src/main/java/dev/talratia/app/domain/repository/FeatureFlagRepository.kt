/*
 * Lets callers ask whether a given FeatureFlag is switched on.
 */
package dev.talratia.app.domain.repository

import dev.talratia.app.domain.model.FeatureFlag

/**
 * Feature flags interface
 * */
interface FeatureFlagRepository {
    fun isEnabled(flag: FeatureFlag): Boolean
}
