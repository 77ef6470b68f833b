package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXNativeAdapterParams
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdFactoryIsFailed
import io.cloudx.sdk.internal.initialization.AdFactoryIsReady
import io.cloudx.sdk.internal.initialization.awaitAdapterInitOutcome
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.toCloudXAd

/**
 * The session's loader for one native ad unit: the auction, then a [NativeAdapterWrapper] per bid
 * as the waterfall tries them. CloudX bids with native markup render through the CloudX renderer.
 */
internal fun createNativeCXAdLoader(sdkContext: CXSdkContext, adUnit: Config.AdUnit.Native): CXAdLoader<NativeWrapper> {
    val services = requireNotNull(sdkContext.sessionServices) { "An initialized SDK has its session services" }
    val configStore = sdkContext.configService.store
    val adType = AdType.Native
    val auctionCoordinator = AuctionCoordinator(
        appKey = services.appKey,
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        adType = adType,
        bidSignalsProvider = services.bidSignalsProvider,
        pubBidRequestExtras = { emptyMap() },
        bidApi = createBidApi(
            services.appContext,
            configStore,
            adUnit,
            sdkContext.eventTelemetryTracker,
            AuctionConfigSignalSink.none,
        ),
        eventTelemetryTracker = sdkContext.eventTelemetryTracker,
        metricsTelemetryTracker = sdkContext.metricsTelemetryTracker,
        bidTokenRefiller = services.bidTokenRefiller,
        auctionLoadSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
    )
    return CXAdLoader(
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        auctionCoordinator = auctionCoordinator,
        adapterTimeout = adUnit.adapterLoadTimeoutMillis,
        eventTelemetryTracker = sdkContext.eventTelemetryTracker,
        metricsTelemetryTracker = sdkContext.metricsTelemetryTracker,
        adType = adType,
        sessionMetricsTracker = services.sessionMetricsTracker,
        adapterFactoryObtainer = { bidContext ->
            val bid = bidContext.bid
            val ad = bidContext.toCloudXAd(CloudXAdFormat.NATIVE, null)
            val wrapper = NativeAdapterWrapper(
                ad = ad,
                adLifecycleTracker = AdLifecycleTracker(
                    adLifecycleTrackingContext = bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = services.sessionMetricsTracker,
                    eventTelemetryTracker = sdkContext.eventTelemetryTracker,
                    metricsTelemetryTracker = sdkContext.metricsTelemetryTracker,
                    realizedPriceFeed = services.realizedPriceFeed,
                    cachedBidReuse = services.cachedBidReuse,
                ),
                bidPayload = bidContext.bidPayload,
                deadline = bidDeadline(bidContext.bidReceivedAtElapsedRealtime, bid.effectiveTtl, TimeProviderService()),
            ) { listener ->
                require(hasNativeAdapterFor(bid.adNetwork, bid.creativeType)) { "No native adapter for ${bid.networkNameRaw}" }
                CloudXRendererNativeAdapterFactory().create(CloudXNativeAdapterParams(bid.adm, listener))
            }
            LoadedAd(wrapper, ad)
        },
        optimisticLoadingEnabledProvider = { configStore.current.config.deviceConfig.optimisticLoadingEnabled },
        networkConfigRevisionProvider = { network ->
            configStore.initial.config.bidders[network]?.initData?.getString("configRevision")
        },
        currentAdapterReady = AdFactoryIsReady(services.adapterReadiness),
        currentAdapterInitFailed = AdFactoryIsFailed(services.adapterReadiness),
        hasAdapterFor = { bid -> hasNativeAdapterFor(bid.adNetwork, bid.creativeType) },
        waterfallStartCoordinator = sdkContext.waterfallStartCoordinator,
        awaitAdapterInitConcluded = { network -> awaitAdapterInitOutcome(services.adapterReadiness, network) },
        adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis,
        cachedBidReuse = services.cachedBidReuse,
    )
}

/** Only CloudX's own native bids have a native adapter: the CloudX renderer. */
private fun hasNativeAdapterFor(network: AdNetwork, creativeType: CreativeType?): Boolean =
    network == AdNetwork.CloudX && creativeType == CreativeType.NATIVE
