/*
 * Answers feature flag queries from BuildConfig constants; the when expression must stay
 * exhaustive, so each new FeatureFlag needs a branch here.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.BuildConfig
import dev.talratia.app.domain.model.FeatureFlag
import dev.talratia.app.domain.repository.FeatureFlagRepository

class BuildConfigFeatureFlagRepository : FeatureFlagRepository {
    override fun isEnabled(flag: FeatureFlag): Boolean = when (flag) {
        FeatureFlag.JIRA -> BuildConfig.FeatureFlags.JIRA
    }
}
