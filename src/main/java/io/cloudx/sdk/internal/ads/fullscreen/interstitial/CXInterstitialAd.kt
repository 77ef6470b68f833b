package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.fullscreen.SessionAdLoader
import io.cloudx.sdk.internal.ads.fullscreen.fullscreenSessionLoader
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories

/**
 * The app's interstitial ad unit ([io.cloudx.sdk.CloudX.createInterstitialAd]): an
 * [InterstitialManager] over the ad unit's loader of the SDK session, holding several ads when the
 * config enables the cache.
 */
internal class CXInterstitialAd private constructor(
    adUnitId: String,
    loader: SessionAdLoader<InterstitialWrapper>,
    manager: InterstitialManager = InterstitialManager(adUnitId, loader, cacheEnabledProvider = loader::cacheEnabled),
) : CloudXInterstitialAd by manager {
    constructor(adUnitId: String) : this(
        adUnitId,
        fullscreenSessionLoader(
            adUnitId,
            Config.AdUnit.Interstitial::class.java,
            AdType.Interstitial,
            AdapterFactories::interstitials,
        ) { bid, factory ->
            InterstitialAdapterWrapper(
                bid.ad,
                bid.tracker,
                bid.bidContext.bidPayload,
                freshness = bid.freshness,
                networkRequestStartGate = bid.gate,
            ) { listener -> factory.create(bid.adapterParams(listener)) }
        },
    )

    init {
        loader.pubBidRequestExtras = { manager.fullscreenAdManager.extraParameters }
    }
}
