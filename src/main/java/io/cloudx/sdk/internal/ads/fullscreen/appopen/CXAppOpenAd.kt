/*
 * Builds the public app-open ad unit by delegating every CloudXAppOpenAd call to an
 * AppOpenManager. The manager checks the cache switch through loader::cacheEnabled, a function
 * reference, so the value is read when the manager calls it. The public constructor builds that
 * loader from the app-open config and adapter factories. The init block then links the loader back
 * to the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.fullscreen.SessionAdLoader
import io.cloudx.sdk.internal.ads.fullscreen.fullscreenSessionLoader
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory

/**
 * The app's app-open ad unit ([io.cloudx.sdk.CloudX.createAppOpenAd]): a [AppOpenManager] over the ad
 * unit's loader of the SDK session, holding several ads when the config enables the cache.
 */
internal class CXAppOpenAd private constructor(
    adUnitId: String,
    loader: SessionAdLoader<AppOpenWrapper>,
    manager: AppOpenManager = AppOpenManager(adUnitId, loader, cacheEnabledProvider = loader::cacheEnabled),
) : CloudXAppOpenAd by manager {
    /**
     * Each bid becomes an AppOpenAdapterWrapper with the bid's freshness and network request gate.
     * Its adapter is made by the trailing lambda from params built from the bid and the listener
     * the wrapper passes in.
     */
    constructor(adUnitId: String) : this(
        adUnitId,
        fullscreenSessionLoader(
            adUnitId,
            Config.AdUnit.AppOpen::class.java,
            AdType.AppOpen,
            AdapterFactories::appOpenAds,
            MediatorFullscreenWrapperFactory.appOpen,
        ) { bid, factory ->
            AppOpenAdapterWrapper(
                bid.ad,
                bid.tracker,
                bid.bidContext.bidPayload,
                freshness = bid.freshness,
                networkRequestStartGate = bid.gate,
            ) { listener -> factory.create(bid.adapterParams(listener)) }
        },
    )

    /**
     * The loader exists before the manager, so this link can only be set once both exist. The
     * lambda reads the manager's extra parameters when invoked instead of copying them now.
     */
    init {
        loader.pubBidRequestExtras = { manager.fullscreenAdManager.extraParameters }
    }
}
