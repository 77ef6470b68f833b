/*
 * Builds the public interstitial ad unit: every CloudXInterstitialAd call goes to an
 * InterstitialManager over a session loader made from the interstitial config. Unlike the app-open
 * and rewarded units, the loader gets a map from network to adapter-making function rather than
 * the factory list itself. Each registered interstitial factory is adapted to take a bid and a
 * listener. The CloudX entry is added last so its bids render through the SDK's own renderer. Map
 * plus lets the right side win on a shared key, so the CloudX entry replaces any factory
 * registered under that network.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenBid
import io.cloudx.sdk.internal.ads.fullscreen.SessionAdLoader
import io.cloudx.sdk.internal.ads.fullscreen.fullscreenSessionLoader
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory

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
    /**
     * createAdapter is the map entry picked for the bid's network. The wrapper supplies the
     * listener, so the adapter is built from both the bid and that listener.
     */
    constructor(adUnitId: String) : this(
        adUnitId,
        fullscreenSessionLoader(
            adUnitId,
            Config.AdUnit.Interstitial::class.java,
            AdType.Interstitial,
            ::interstitialAdapterCreators,
            MediatorFullscreenWrapperFactory.interstitial,
        ) { bid, createAdapter ->
            InterstitialAdapterWrapper(
                bid.ad,
                bid.tracker,
                bid.bidContext.bidPayload,
                freshness = bid.freshness,
                networkRequestStartGate = bid.gate,
            ) { listener -> createAdapter(bid, listener) }
        },
    )

    /**
     * The loader reads the extra parameters through this lambda, so it sees them as they stand
     * when it calls it, not as they were at construction.
     */
    init {
        loader.pubBidRequestExtras = { manager.fullscreenAdManager.extraParameters }
    }
}

/** How each network's bid gets its interstitial adapter: CloudX (VAST) bids through the SDK's own renderer. */
private fun interstitialAdapterCreators(
    factories: AdapterFactories,
): Map<AdNetwork, (FullscreenBid, CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter> =
    factories.interstitials.mapValues { (_, factory) ->
        { bid: FullscreenBid, listener: CloudXInterstitialAdapterListener -> factory.create(bid.adapterParams(listener)) }
    } + (
        AdNetwork.CloudX to { bid, listener ->
            val cloudXBid = bid.bidContext.bid
            // The CloudX entry builds the renderer's interstitial straight from the bid's markup,
            // player config and advertiser domains. It also passes the receive time on the
            // elapsed-realtime clock, and the TTL in whole milliseconds; for example, an effective
            // TTL of 30 seconds is passed as 30000.
            factories.renderer.interstitial.create(
                context = bid.context,
                adm = cloudXBid.adm,
                listener = listener,
                playerConfig = cloudXBid.playerConfig,
                rendererTelemetry = bid.rendererTelemetry,
                adomain = cloudXBid.adomain,
                bidId = cloudXBid.id,
                ttlMs = cloudXBid.effectiveTtl.inWholeMilliseconds,
                bidReceivedAtElapsedRealtime = bid.bidContext.bidReceivedAtElapsedRealtime,
            )
        }
    )
