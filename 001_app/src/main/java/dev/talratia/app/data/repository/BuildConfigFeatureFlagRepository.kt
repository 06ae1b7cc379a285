package dev.talratia.app.data.repository

import dev.talratia.app.domain.model.FeatureFlag
import dev.talratia.app.domain.repository.FeatureFlagRepository

/** Product feature flags; all of them are currently disabled. */
class BuildConfigFeatureFlagRepository : FeatureFlagRepository {
    /**
     * The when is exhaustive, so a new flag will not compile until it is handled here.
     */
    override fun isEnabled(flag: FeatureFlag): Boolean = when (flag) {
        FeatureFlag.JIRA -> false
        FeatureFlag.LIVE_DEVICES -> false
    }
}
