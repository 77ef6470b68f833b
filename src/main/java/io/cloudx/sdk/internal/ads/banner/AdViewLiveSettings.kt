package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore

/** A banner ad unit's refresh settings, re-read from the live config; [adUnit] as given when it no longer has them. */
internal class AdViewLiveSettings(
    private val configStore: ConfigStore,
    private val adUnit: Config.AdUnit.AdView,
) {
    private val live: Config.AdUnit.AdView
        get() = configStore.current.config.adUnits[adUnit.id] as? Config.AdUnit.AdView ?: adUnit

    fun refreshSeconds(): Int = live.refreshRateMillis / 1000

    fun autoRefreshDisabled(): Boolean = live.autoRefreshDisabled
}
