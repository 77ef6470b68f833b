/*
 * Builds the session's loaders for an ad unit from the initialized SDK's services.
 * createSessionCXAdLoader connects an AuctionCoordinator to a CXAdLoader. It reads
 * config-dependent values through lambdas over the config store, so each auction or load sees the
 * config current at that moment. routeByLoadPlan then puts that loader behind a LoadPlanRouter,
 * which uses either the loader directly or an orchestrator built from a load plan around it. Both
 * functions throw when the SDK has no session services.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdFactoryIsFailed
import io.cloudx.sdk.internal.initialization.AdFactoryIsReady
import io.cloudx.sdk.internal.initialization.awaitAdapterInitOutcome
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.util.CXResult

/**
 * The session's loader for one ad unit of [adType]: its auctions through the session's bid API
 * (with the app's [pubBidRequestExtras]), then the ranked bids as a waterfall, each through the
 * wrapper [adapterFactoryObtainer] builds with the bid's lifecycle tracker. [hasAdapterFor] says
 * which bids have an adapter.
 */
internal fun <T : CloudXDestroyable> createSessionCXAdLoader(
    sdkContext: CXSdkContext,
    adUnit: Config.AdUnit,
    adType: AdType,
    pubBidRequestExtras: () -> Map<String, Any>,
    hasAdapterFor: (Bid) -> Boolean,
    adapterFactoryObtainer: (BidContext, AdLifecycleTracker) -> LoadedAd<T>,
): CXAdLoader<T> {
    // Throws IllegalArgumentException when the SDK has no session services yet.
    val services = requireNotNull(sdkContext.sessionServices) { "An initialized SDK has its session services" }
    val configStore = sdkContext.configService.store
    // Each ad unit gets its own bid API. The snapshot provider rereads the current config at every
    // auction, so a config change after creation updates the name and revision sent in telemetry.
    // If the ad unit disappears or changes format, the provider fails the auction.
    val auctionCoordinator = AuctionCoordinator(
        appKey = services.appKey,
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        adType = adType,
        bidSignalsProvider = services.bidSignalsProvider,
        pubBidRequestExtras = pubBidRequestExtras,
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
    // A new AdLifecycleTracker is built for every bid the factory is called with, bound to that
    // bid's context. Optimistic loading is read from the current config on each check. Network
    // revisions come from the initial config. The readiness, init-failure and init-wait checks all
    // read the same services.adapterReadiness.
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
            val tracker = AdLifecycleTracker(
                adLifecycleTrackingContext = bidContext.toAdLifecycleTrackingContext(),
                sessionMetricsTracker = services.sessionMetricsTracker,
                eventTelemetryTracker = sdkContext.eventTelemetryTracker,
                metricsTelemetryTracker = sdkContext.metricsTelemetryTracker,
                realizedPriceFeed = services.realizedPriceFeed,
                cachedBidReuse = services.cachedBidReuse,
            )
            adapterFactoryObtainer(bidContext, tracker)
        },
        optimisticLoadingEnabledProvider = { configStore.current.config.deviceConfig.optimisticLoadingEnabled },
        networkConfigRevisionProvider = { network ->
            configStore.initial.config.bidders[network]?.initData?.getString("configRevision")
        },
        currentAdapterReady = AdFactoryIsReady(services.adapterReadiness),
        currentAdapterInitFailed = AdFactoryIsFailed(services.adapterReadiness),
        hasAdapterFor = hasAdapterFor,
        waterfallStartCoordinator = sdkContext.waterfallStartCoordinator,
        awaitAdapterInitConcluded = { network -> awaitAdapterInitOutcome(services.adapterReadiness, network) },
        adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis,
        cachedBidReuse = services.cachedBidReuse,
    )
}

/**
 * The ad unit's loader in the session: [cxLoader], or for an ad unit with a load plan the plan's
 * orchestration, its mediator attempts wrapped by [createMediatorWrapper].
 */
internal fun <T : AdWrapper> routeByLoadPlan(
    sdkContext: CXSdkContext,
    adUnit: Config.AdUnit,
    adType: AdType,
    cxLoader: CXAdLoader<T>,
    createMediatorWrapper: (Config.MediatorAttempt, MediatorAdLifecycleTracker) -> CXResult<T>,
): AdLoader<T> {
    // Needs the same session services as the loader builder and fails the same way without them.
    val services = requireNotNull(sdkContext.sessionServices) { "An initialized SDK has its session services" }
    // One provider is shared by the router and each orchestrator, so both read the ad unit from
    // the current config in the same way.
    val snapshotProvider = { AuctionLoadSnapshot.from(sdkContext.configService.store, adUnit.id, adType) }
    // The router gets the ad unit's load plan once, at creation. Every orchestrator wraps the same
    // cxLoader, so its CloudX attempts share that loader's auction coordinator and bid outcomes. A
    // new mediator lifecycle tracker is built for each mediator attempt.
    return LoadPlanRouter(
        standardLoader = cxLoader,
        snapshotProvider = snapshotProvider,
        orchestratorLoaderFactory = { plan ->
            OrchestratorAdLoader(
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                adType = adType,
                loadPlan = plan,
                cxAdLoader = cxLoader,
                createMediatorWrapper = createMediatorWrapper,
                createMediatorAdLifecycleTracker = { attemptContext, payload, outcome ->
                    MediatorAdLifecycleTracker(
                        attemptContext,
                        adType,
                        services.sessionMetricsTracker,
                        sdkContext.eventTelemetryTracker,
                        sdkContext.metricsTelemetryTracker,
                        services.orchestratorImpressionRegistry,
                        payload,
                        outcome,
                    )
                },
                eventTelemetryTracker = sdkContext.eventTelemetryTracker,
                loadSnapshotProvider = snapshotProvider,
            )
        },
        loadPlan = adUnit.loadPlan,
    )
}
