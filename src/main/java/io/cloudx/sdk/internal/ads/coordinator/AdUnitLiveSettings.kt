package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore

/** An ad unit's load settings as the live config has them. */
internal data class AdUnitLiveSettings(
    val mayAutoDowngrade: Boolean,
    val allowOptimisticLoading: Boolean,
    /** A full-screen ad unit may hold several loaded ads. */
    val cacheEnabled: Boolean = false,
) {
    companion object {
        /**
         * Reads [adUnit]'s settings from [store] on each call; null once the live config no longer
         * has the ad unit. The config names neither of the first two settings, so the defaults apply.
         */
        fun reader(
            store: ConfigStore,
            adUnit: Config.AdUnit,
            defaultMayAutoDowngrade: Boolean,
            defaultAllowOptimisticLoading: Boolean,
        ): () -> AdUnitLiveSettings? = {
            store.current.config.adUnits[adUnit.id]?.let {
                AdUnitLiveSettings(defaultMayAutoDowngrade, defaultAllowOptimisticLoading, it.settings.cacheEnabled)
            }
        }
    }
}
