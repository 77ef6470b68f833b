package io.cloudx.sdk.internal.ads.fullscreen

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterParams
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.createSessionCXAdLoader
import io.cloudx.sdk.internal.ads.routeByLoadPlan
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * A full-screen ad unit's loader in the SDK's current session: built by [build] on the first load
 * of each session. Loads fail while the SDK is not initialized, or when the config has no
 * [adUnitId] of [adUnitClass]'s format. Bid requests carry [pubBidRequestExtras].
 */
internal class SessionAdLoader<W : CloudXDestroyable>(
    private val adUnitId: String,
    private val adUnitClass: Class<out Config.AdUnit>,
    private val build: (CXSdkContext, Config.AdUnit, () -> Map<String, Any>) -> AdLoader<W>,
) : AdLoader<W> {
    var pubBidRequestExtras: () -> Map<String, Any> = { emptyMap() }
    private var session: Pair<CXSdkContext, AdLoader<W>>? = null
    private val current: AdLoader<W>? get() = session?.second

    /** Whether the live config lets the ad unit hold several loaded ads; false while the SDK is not initialized. */
    fun cacheEnabled(): Boolean {
        val store = CXSdk.instanceOrNull?.sdkContext?.configService?.store ?: return false
        val adUnit = store.current.config.adUnits[adUnitId]?.takeIf(adUnitClass::isInstance) ?: return false
        return AdUnitLiveSettings.reader(store, adUnit, defaultMayAutoDowngrade = false, defaultAllowOptimisticLoading = true)()
            ?.cacheEnabled == true
    }

    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<W>> {
        val sdkContext = CXSdk.instanceOrNull?.sdkContext ?: return CloudXErrorCode.NOT_INITIALIZED.toFailure()
        val loader = session?.takeIf { it.first === sdkContext }?.second ?: run {
            val adUnit = sdkContext.configService.store.current.config.adUnits[adUnitId]?.takeIf(adUnitClass::isInstance)
                ?: return CloudXErrorCode.INVALID_AD_UNIT.toFailure("No ${adUnitClass.simpleName} ad unit '$adUnitId'")
            build(sdkContext, adUnit) { pubBidRequestExtras() }.also { session = sdkContext to it }
        }
        return loader.load(loadStartTimeMs, orchestrationId)
    }

    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot
        get() = current?.lastAuctionSnapshot ?: CXAdLoader.AuctionSnapshot(null, null)

    override fun clearAuctionDedup(auctionId: String) {
        current?.clearAuctionDedup(auctionId)
    }

    override fun release(loadedAd: LoadedAd<out W>) {
        current?.release(loadedAd) ?: loadedAd.wrapper.destroy()
    }

    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        current?.trackExpiry(telemetry, source)
    }

    override fun trackExpiryLoss(telemetry: AdLoadTelemetry?) {
        current?.trackExpiryLoss(telemetry)
    }

    override fun trackExpiryMetric(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        current?.trackExpiryMetric(telemetry, source)
    }

    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) {
        current?.recordBidderRenderFailure(bidder, error, latencyMs)
    }
}

/** One bid of a full-screen ad unit, as its wrapper and adapter are built from it; a built-in renderer reports to [rendererTelemetry]. */
internal class FullscreenBid(
    val context: Context,
    val bidContext: BidContext,
    val ad: CloudXAd,
    val tracker: AdLifecycleTracker,
    val rendererTelemetry: RendererTelemetry,
) {
    /** The ad's TTL clock, from the bid's receipt. */
    val freshness = FullscreenAdFreshness(bidContext.bid.effectiveTtl, bidContext.bidReceivedAtElapsedRealtime)
    val gate: NetworkRequestStartGate = bidContext.networkRequestStartGate ?: NetworkRequestStartGate()

    /** The adapter's parameters: the bid's markup and adapter extras, and a logger named for the network. */
    fun <L : CloudXFullscreenAdapterListener> adapterParams(listener: L): CloudXFullscreenAdapterParams<L> {
        val bid = bidContext.bid
        return CloudXFullscreenAdapterParams(
            context = context,
            adUnitId = bidContext.adUnitId,
            adm = bid.adm,
            serverExtras = Bundle().apply { bid.adapterExtras.forEach(::putString) },
            listener = listener,
            logger = CXLogger.forAdUnit(tag = "${bid.adNetwork.networkName}Adapter", adUnitId = bidContext.adUnitId),
        )
    }
}

/**
 * The session loader of a full-screen ad unit of [adType]: a bid has an adapter when its network
 * has a factory in [factories]; [createWrapper] wraps the adapter that factory builds. An ad unit
 * with a load plan runs it, its mediator attempts wrapped by [mediatorWrapper].
 */
internal fun <W : AdWrapper, F : Any> fullscreenSessionLoader(
    adUnitId: String,
    adUnitClass: Class<out Config.AdUnit>,
    adType: AdType,
    factories: (AdapterFactories) -> Map<AdNetwork, F>,
    mediatorWrapper: MediatorFullscreenWrapperFactory<W>,
    createWrapper: (FullscreenBid, F) -> W,
): SessionAdLoader<W> = SessionAdLoader(adUnitId, adUnitClass) { sdkContext, adUnit, extras ->
    val services = requireNotNull(sdkContext.sessionServices) { "An initialized SDK has its session services" }
    val byNetwork = factories(services.adapterFactories)
    val cxLoader = createSessionCXAdLoader(sdkContext, adUnit, adType, extras, hasAdapterFor = { it.adNetwork in byNetwork }) { bidContext, tracker ->
        val bid = bidContext.bid
        val factory = requireNotNull(byNetwork[bid.adNetwork]) { "No ${adType.name} adapter for ${bid.networkNameRaw}" }
        val ad = bidContext.toCloudXAd(adType.toCloudXAdFormat(), null)
        val telemetry = MetricsRendererTelemetry(
            sdkContext.metricsTelemetryTracker,
            buildRendererTelemetryContext(bid, bidContext.auctionId, adType.name, bidContext.auctionPayload),
        )
        LoadedAd(createWrapper(FullscreenBid(services.appContext, bidContext, ad, tracker, telemetry), factory), ad)
    }
    routeByLoadPlan(sdkContext, adUnit, adType, cxLoader) { attempt, tracker ->
        mediatorWrapper.create(services.appContext, services.mediatorFactories, adUnit.id, attempt, tracker)
    }
}
