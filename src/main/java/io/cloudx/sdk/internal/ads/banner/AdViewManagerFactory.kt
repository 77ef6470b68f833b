/*
 * Builds the manager behind a banner-style ad view by joining the auction, bid-driven loading and
 * mediator orchestration into one loader. Each createAdViewManager call creates its own bid API,
 * AuctionCoordinator and CXAdLoader, plus an OrchestratorAdLoader factory, and hands them to a
 * LoadPlanRouter that the AdViewManager uses as its loader. When a bid has to be shown, the loader
 * calls back into createAdapter, which picks the CloudX renderer, a network's native ad factory or
 * its banner factory. hasAdapterFor checks the same three cases, so the loader can tell ahead of
 * time whether a bid can be turned into an adapter. Many settings are read from
 * configStore.current each time they are needed, so config updates reach managers that already
 * exist.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapter
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapterFactory
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.OpenRtbMarkupType
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorAdViewWrapperFactory
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the services shared by every manager it creates; nothing here is tied to a single ad unit,
 * so one instance can serve many ad views. If no readiness callbacks are passed, every adapter
 * counts as ready and no adapter init counts as failed.
 */
internal class AdViewManagerFactory(
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    internal val sessionMetricsTracker: SessionMetricsTracker,
    internal val eventTelemetryTracker: EventTelemetryTracker,
    internal val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    internal val realizedPriceFeed: RealizedPriceFeed? = null,
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean = { false },
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
    private val mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
) {
    // Returns null when no banner factory is registered for the network; createAdapter and
    // hasAdapterFor both treat that null as "no adapter".
    private fun bannerFactoryFor(network: AdNetwork) = adapterFactories.banners[network]
    // Returns null when the network has no native ad factory; this decides whether native markup
    // from that network can be shown in a banner slot.
    private fun nativeFactoryFor(network: AdNetwork) = adapterFactories.nativeAds[network]

    // Wires one AdViewManager for one ad unit and container. The provider lambdas are not called
    // here: the loaders call them for each bid or attempt, so placement, custom data and bid
    // extras reflect their values at load time.
    fun createAdViewManager(
        context: Context,
        adUnit: Config.AdUnit.AdView,
        adType: AdType,
        adViewContainer: CXAdViewContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String,
        customDataProvider: () -> String,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adaptiveRequestProvider: () -> AdaptiveBannerRequest = { DefaultAdaptiveRequestProvider() },
        allowFillTransfer: Boolean = true,
        autoRefreshStoppedAtStart: () -> Boolean = { false },
    ): AdViewManager {
        // Read once from the ad unit as first passed in and converted to seconds for the manager's
        // default; for example, 30000 becomes 30.
        val refreshRateMillis = adUnit.refreshRateMillis
        // Gives the manager live refresh seconds and an auto-refresh flag taken from configStore,
        // while the static values from adUnit serve as defaults.
        val liveSettings = AdViewLiveSettings(configStore, adUnit)
        // Refresh, optimistic loading, fill transfer and banner response mode are each passed as a
        // fixed value together with a provider that rereads config, so the manager can follow
        // config changes for this ad unit.
        return AdViewManager(
            adUnitId = adUnit.id,
            adType = adType,
            adLoader = run {
                // The slot size comes from the ad type and is shared by every bidder adapter and
                // mediator wrapper this manager creates.
                val adViewSize = adType.size
                // Each manager gets its own bid API for this ad unit; config-derived auction
                // signals go to configSignalSink.
                val bidApi = createBidApi(
                    context,
                    configStore,
                    adUnit,
                    eventTelemetryTracker,
                    configSignalSink,
                )
                // The extras and adaptive-request providers are passed in without being called,
                // and the load snapshot is rebuilt from configStore on each use, so every auction
                // reads the current values.
                val auctionCoordinator = AuctionCoordinator(
                    appKey = appKey,
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = adType,
                    bidSignalsProvider = bidSignalsProvider,
                    pubBidRequestExtras = pubBidRequestExtrasProvider,
                    bidApi = bidApi,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    bidTokenRefiller = bidTokenRefiller,
                    adaptiveRequestProvider = adaptiveRequestProvider,
                    auctionLoadSnapshotProvider = {
                        AuctionLoadSnapshot.from(configStore, adUnit.id, adType)
                    },
                )
                // For each winning bid, adapterFactoryObtainer builds an AdViewAdapterWrapper. A
                // bid is native when it is a CloudX bid with creativeType NATIVE, or a bid from
                // another network with mtype Native. So a CloudX bid whose mtype is Native but
                // whose creativeType is VAST is treated as banner markup with isCloudXAdm set. A
                // bid context with no gate gets a new NetworkRequestStartGate. The adapter itself
                // is created later, through createAdapter, once the wrapper supplies its listener.
                // Note that the config revision comes from configStore.initial, not current.
                val cxLoader = CXAdLoader<AdViewWrapper>(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    auctionCoordinator = auctionCoordinator,
                    adapterTimeout = adUnit.adapterLoadTimeoutMillis,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    adType = adType,
                    sessionMetricsTracker = sessionMetricsTracker,
                    adapterFactoryObtainer = { bidContext ->
                        val placement = placementProvider()
                        val customData = customDataProvider()
                        val isNative = (bidContext.bid.adNetwork == AdNetwork.CloudX
                                && bidContext.bid.creativeType == CreativeType.NATIVE) ||
                            (bidContext.bid.adNetwork != AdNetwork.CloudX
                                    && bidContext.bid.mtype == OpenRtbMarkupType.Native)
                        val cloudXAd = bidContext.toCloudXAd(adType.toCloudXAdFormat(), placement)
                        val adLifecycleTracker = AdLifecycleTracker(
                            adLifecycleTrackingContext = bidContext.toAdLifecycleTrackingContext(),
                            sessionMetricsTracker = sessionMetricsTracker,
                            eventTelemetryTracker = eventTelemetryTracker,
                            metricsTelemetryTracker = metricsTelemetryTracker,
                            realizedPriceFeed = realizedPriceFeed,
                        )
                        val adViewWrapper = AdViewAdapterWrapper(
                            cloudXAd = cloudXAd,
                            customData = customData,
                            adLifecycleTracker = adLifecycleTracker,
                            bidPayload = bidContext.bidPayload,
                            adViewContainer = adViewContainer,
                            isCloudXAdm = bidContext.bid.adNetwork == AdNetwork.CloudX &&
                                    bidContext.bid.creativeType == CreativeType.VAST,
                            isBannerMarkup = !isNative,
                            networkRequestStartGate = bidContext.networkRequestStartGate
                                ?: NetworkRequestStartGate(),
                            adapterFactory = { listener ->
                                createAdapter(context, bidContext, adViewSize, adType, adUnit.name, listener)
                            },
                            effectiveTtl = bidContext.bid.effectiveTtl,
                            bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                        )
                        LoadedAd(adViewWrapper, cloudXAd)
                    },
                    optimisticLoadingEnabledProvider = {
                        configStore.current.config.deviceConfig.optimisticLoadingEnabled
                    },
                    networkConfigRevisionProvider = { network ->
                        configStore.initial.config.bidders[network]?.initData
                            ?.getString("configRevision")
                    },
                    currentAdapterReady = currentAdapterReady,
                    currentAdapterInitFailed = currentAdapterInitFailed,
                    hasAdapterFor = ::hasAdapterFor,
                    waterfallStartCoordinator = waterfallStartCoordinator,
                    awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                    adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis,
                )
                // One mediator wrapper factory, shared by every orchestrator loader this manager
                // creates.
                val orchestratorWrapperFactory = MediatorAdViewWrapperFactory(
                    context = context,
                    factories = mediatorFactories,
                )
                // Maps a load plan to a new OrchestratorAdLoader that reuses cxLoader for its
                // bidding attempts. For each attempt, the mediator wrapper and lifecycle tracker
                // are built fresh, and placement and custom data are read when the wrapper is
                // created.
                val orchestratorLoader = { plan: Config.LoadPlan ->
                    OrchestratorAdLoader(
                        adUnitId = adUnit.id,
                        adUnitName = adUnit.name,
                        adType = adType,
                        loadPlan = plan,
                        cxAdLoader = cxLoader,
                        createMediatorWrapper = { attempt, tracker ->
                            orchestratorWrapperFactory
                                .create(
                                    adUnitId = adUnit.id,
                                    adViewSize = adViewSize,
                                    attempt = attempt,
                                    lifecycleTracker = tracker,
                                    adViewContainer = adViewContainer,
                                    placement = placementProvider(),
                                    customData = customDataProvider(),
                                )
                        },
                        createMediatorAdLifecycleTracker = { attemptContext, payload, outcome ->
                            MediatorAdLifecycleTracker(
                                auctionContext = attemptContext,
                                adType = adType,
                                sessionMetricsTracker = sessionMetricsTracker,
                                eventTelemetryTracker = eventTelemetryTracker,
                                metricsTelemetryTracker = metricsTelemetryTracker,
                                impressionRegistry = orchestratorImpressionRegistry,
                                payload = payload,
                                outcome = outcome,
                            )
                        },
                        eventTelemetryTracker = eventTelemetryTracker,
                        timeProvider = TimeProviderService(),
                        loadSnapshotProvider = {
                            AuctionLoadSnapshot.from(configStore, adUnit.id, adType)
                        },
                    )
                }
                // The router receives both paths: the bid-driven cxLoader and the plan-based
                // loader factory, the ad unit's load plan as first passed in, and a snapshot
                // provider that reads config at load time.
                val routedLoader: AdLoader<AdViewWrapper> = LoadPlanRouter(
                    standardLoader = cxLoader,
                    snapshotProvider = {
                        AuctionLoadSnapshot.from(configStore, adUnit.id, adType)
                    },
                    orchestratorLoaderFactory = orchestratorLoader,
                    loadPlan = adUnit.loadPlan,
                )
                // The manager sees only this routed loader, never cxLoader or an orchestrator
                // loader directly.
                routedLoader
            },
            isAdVisible = bannerVisibility,
            defaultRefreshRateSeconds = refreshRateMillis / 1000,
            defaultRefreshRateSecondsProvider = liveSettings::refreshSeconds,
            autoRefreshDisabled = adUnit.autoRefreshDisabled,
            autoRefreshDisabledProvider = liveSettings::autoRefreshDisabled,
            metricsTelemetryTracker = metricsTelemetryTracker,
            optimisticLoadingEnabled = {
                configStore.current.config.deviceConfig.optimisticLoadingEnabled
            },
            allowFillTransfer = allowFillTransfer,
            // Fill transfer is only allowed while the ad unit (re-read from the live config) has no load plan.
            allowFillTransferProvider = {
                allowFillTransfer &&
                    (configStore.current.config.adUnits[adUnit.id] ?: adUnit).loadPlan == null
            },
            fillSourceNotifier = BroadcastFillSourceNotifier(context),
            bannerResponseModeReader = AdUnitLiveSettings.reader(
                store = configStore,
                adUnit = adUnit,
                defaultMayAutoDowngrade = false,
                defaultAllowOptimisticLoading = true,
            ),
            adViewContainer = adViewContainer,
            autoRefreshStoppedAtStart = autoRefreshStoppedAtStart,
        )
    }

    /** Creates the banner adapter that renders the given bid. */
    internal fun createAdapter(
        context: Context,
        bidContext: BidContext,
        adViewSize: CloudXAdViewSize,
        adType: AdType,
        adUnitName: String,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        // The bid's network decides the path: first CloudX (native or renderer), then native
        // markup from another network, then that network's banner adapter.
        val bid = bidContext.bid

        // CloudX bids render through the built-in renderer
        if (bid.adNetwork == AdNetwork.CloudX) {
            // Throws IllegalArgumentException with this message if a CloudX bid arrives without a
            // creativeType.
            val creativeType = requireNotNull(bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
            // Native CloudX bids render through the native renderer inside the banner slot.
            if (creativeType == CreativeType.NATIVE) {
                // This telemetry is used both to report parse and renderability failures below and
                // by the native adapter factory built from it.
                val telemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = bidContext.auctionId,
                        adUnitFormat = adType.name,
                        auctionBidResponse = bidContext.auctionPayload,
                    ),
                )
                // Only IllegalStateException is caught; it is tagged and rethrown unchanged, so
                // the caller still sees the failure. Any other exception passes through without
                // being tracked.
                val assets = try {
                    CloudXRendererNativeAdapter.parseAndValidateAdm(bid.adm)
                } catch (e: IllegalStateException) {
                    // A cause means the ADM failed to parse; no cause means it had no renderable asset.
                    val label = if (e.cause != null) "parse_failure" else "no_renderable_asset"
                    // For example, an ADM that fails to parse produces "parse_failure", while one
                    // that parses but has no usable asset produces "no_renderable_asset".
                    telemetry.track("renderer_native_parse_error", label)
                    throw e
                }
                // An image counts only if its non-blank URL maps to a loadable image URL.
                val hasImage = assets.mainImageUrl?.takeIf { it.isNotBlank() }?.let {
                    // hasImage is false for a null or blank URL, and also when
                    // RendererClickUrlPolicy.toImageUrl returns null for it.
                    RendererClickUrlPolicy.toImageUrl(it)
                } != null
                // The body only counts outside the standard size.
                val hasTextContent = !assets.title.isNullOrBlank() || !assets.callToAction.isNullOrBlank() ||
                    (adViewSize != CloudXAdViewSize.standard && !assets.body.isNullOrBlank())
                // An image alone is only renderable outside the standard size.
                if (!hasTextContent && !(adViewSize != CloudXAdViewSize.standard && hasImage)) {
                    // For example, in the standard slot an ad with only a body and an image fails
                    // both checks and throws. In any other size, the same ad passes through the
                    // body, or through the image alone; in every size, a title or call to action
                    // is enough.
                    telemetry.track("renderer_native_parse_error", "not_renderable_in_slot")
                    // The exception reaches the caller of createAdapter after the
                    // not_renderable_in_slot event has been tracked.
                    throw IllegalStateException(
                        "CloudX native bid is not renderable in a $adViewSize slot",
                    )
                }
                // Wraps the native renderer factory so NativeAdViewBridge can return it as a
                // banner-style CloudXAdViewAdapter in this slot.
                val factory = CloudXRendererNativeAdapterFactory(telemetry)
                // Uses the context as passed and a fixed network name that tells native-in-banner
                // CloudX renders apart; adapterInfo is always empty.
                val params = AdapterParamsFactory.createAdViewParams(
                    context = context,
                    adUnitId = bidContext.adUnitId,
                    adm = bid.adm,
                    adapterExtras = bid.adapterExtras,
                    adapterInfo = emptyMap(),
                    adViewSize = adViewSize,
                    listener = listener,
                    networkName = "CloudXRendererNativeInBanner",
                )
                // Returning here stops native CloudX bids from reaching the renderer banner path
                // below.
                return NativeAdViewBridge(params, factory)
            }
            // Non-native CloudX creatives go to the renderer's banner factory. The OMID
            // inline-video and mute flags are read from the current config each time an adapter is
            // created.
            return adapterFactories.renderer.banner.create(
                context = context,
                adm = bid.adm,
                listener = listener,
                creativeType = creativeType,
                playerConfig = bid.playerConfig,
                adViewSize = adViewSize,
                rendererTelemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = bidContext.auctionId,
                        adUnitFormat = adType.name,
                        auctionBidResponse = bidContext.auctionPayload,
                    ),
                ),
                adomain = bid.adomain,
                bidId = bid.id,
                omidInlineVideoEnabled = configStore.current.config.deviceConfig.omidInlineVideoEnabled,
                inlineVideoMuteEnabled = configStore.current.config.deviceConfig.inlineVideoMuteEnabled,
            )
        }

        // Native markup from other networks renders through the network's native ad factory.
        if (bid.mtype == OpenRtbMarkupType.Native) {
            // Throws IllegalStateException if no native factory is registered for the network;
            // hasAdapterFor returns false for the same bid.
            val bridgedFactory = checkNotNull(nativeFactoryFor(bid.adNetwork)) {
                "No native ad factory registered for '${bid.networkNameRaw}' — required for native-in-banner routing"
            }
            // Unlike the other two paths, this one passes the application context instead of the
            // context given to it.
            val adViewParams = AdapterParamsFactory.createAdViewParams(
                context = context.applicationContext,
                adUnitId = bidContext.adUnitId,
                adm = bid.adm,
                adapterExtras = bid.adapterExtras,
                adapterInfo = emptyMap(),
                adViewSize = adViewSize,
                listener = listener,
                networkName = "${bid.adNetwork.networkName}BannerAdapter",
            )
            // The native factory is bridged into a banner adapter, but the network name keeps the
            // BannerAdapter suffix used by the bidder path.
            return NativeAdViewBridge(adViewParams, bridgedFactory)
        }

        // Bidder path
        val adViewParams = AdapterParamsFactory.createAdViewParams(
            context = context,
            adUnitId = bidContext.adUnitId,
            adm = bid.adm,
            adapterExtras = bid.adapterExtras,
            adapterInfo = emptyMap(),
            adViewSize = adViewSize,
            listener = listener,
            networkName = "${bid.adNetwork.networkName}BannerAdapter",
        )
        // Throws IllegalArgumentException when the network has no banner factory, or when the
        // factory's create returns null.
        return bannerFactoryFor(bid.adNetwork)?.create(adViewParams)
            ?: throw IllegalArgumentException("No banner adapter for ${bid.adNetwork}")
    }

    /**
     * Returns true if we can construct an adapter for this bid: the CloudX renderer
     * for CloudX bids, otherwise the network's native ad factory for native markup
     * (mtype == Native) or its banner adapter factory for everything else.
     */
    internal fun hasAdapterFor(bid: Bid): Boolean {
        // CloudX bids always report true, since they are rendered by the built-in renderer and
        // need no registered factory.
        if (bid.adNetwork == AdNetwork.CloudX) return true
        // Follows the same mtype check as createAdapter, so a network with only a banner factory
        // cannot serve native markup, and a network with only a native factory cannot serve other
        // markup.
        return if (bid.mtype == OpenRtbMarkupType.Native) {
            // Native markup needs the network's native ad factory.
            nativeFactoryFor(bid.adNetwork) != null
        } else {
            // All other markup needs the network's banner adapter factory.
            bannerFactoryFor(bid.adNetwork) != null
        }
    }
}
