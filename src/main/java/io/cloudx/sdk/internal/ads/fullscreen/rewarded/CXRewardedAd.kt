/*
 * Builds the public rewarded ad unit by delegating every CloudXRewardedAd call to a
 * RewardedManager. The manager's cache switch is read through the session loader's cacheEnabled
 * when called. The loader comes from the rewarded config and adapter factories, and the init block
 * lets it read the manager's extra parameters.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.fullscreen.SessionAdLoader
import io.cloudx.sdk.internal.ads.fullscreen.fullscreenSessionLoader
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory

/**
 * The app's rewarded ad unit ([io.cloudx.sdk.CloudX.createRewardedAd]): a [RewardedManager] over
 * the ad unit's loader of the SDK session, holding several ads when the config enables the cache.
 */
internal class CXRewardedAd private constructor(
    adUnitId: String,
    loader: SessionAdLoader<RewardedWrapper>,
    manager: RewardedManager = RewardedManager(adUnitId, loader, cacheEnabledProvider = loader::cacheEnabled),
) : CloudXRewardedAd by manager {
    /**
     * Each bid becomes a RewardedAdapterWrapper with the bid's freshness and gate. Its adapter is
     * created by the lambda from the bid's params and the listener the wrapper supplies.
     */
    constructor(adUnitId: String) : this(
        adUnitId,
        fullscreenSessionLoader(
            adUnitId,
            Config.AdUnit.Rewarded::class.java,
            AdType.Rewarded,
            AdapterFactories::rewardedAds,
            MediatorFullscreenWrapperFactory.rewarded,
        ) { bid, factory ->
            RewardedAdapterWrapper(
                bid.ad,
                bid.tracker,
                bid.bidContext.bidPayload,
                freshness = bid.freshness,
                networkRequestStartGate = bid.gate,
            ) { listener -> factory.create(bid.adapterParams(listener)) }
        },
    )

    /**
     * Set after both exist, because the manager is built over this loader. Invoking the lambda
     * reads the current extra parameters rather than a copy from construction time.
     */
    init {
        loader.pubBidRequestExtras = { manager.fullscreenAdManager.extraParameters }
    }
}
