/*
 * Builds the per-session services an init attempt starts once its config is loaded.
 * startSessionServices fails fast when no bidders are configured, or when no adapter started and
 * every bidder needs one. Otherwise it starts adapters, optional services, remote logging and
 * cached-bid reuse, and subscribes to later config snapshots. Each started part contributes a stop
 * callback. Adapter factories are loaded last, from the networks that actually started.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.BuildConfig
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.cachedbid.AndroidAutoTimeProvider
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.mediator.loadMediatorFactories
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.remotelog.RemoteLogWiring
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * What an init attempt starts once its config is in: the adapters (tracked in [adapterReadiness]),
 * bid-token collection ([bidTokens]), the [optionalServices], the remote log and cached-bid reuse.
 * [stopCallbacks] stop them all when the session is discarded. The rest is what the session's ad
 * loaders share: [appContext], [appKey], bid signals and tokens, saved winners, realized prices, ad counts,
 * the started adapters' [adapterFactories], the configured mediators' plug-ins and their impressions.
 */
internal class SessionServices(
    val adapterReadiness: AdapterReadinessRegistry,
    val bidTokens: BidTokenWiringSeam,
    val optionalServices: OptionalServices,
    val stopCallbacks: List<() -> Unit>,
    val appContext: Context,
    val appKey: String,
    val bidSignalsProvider: BidSignalsProvider,
    val bidTokenRefiller: BidTokenRefiller,
    val cachedBidReuse: CachedBidReuse,
    val realizedPriceFeed: RealizedPriceFeed,
    val sessionMetricsTracker: SessionMetricsTracker = SessionMetricsTracker(),
    val adapterFactories: AdapterFactories = AdapterFactories(),
    val mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    val orchestratorImpressionRegistry: OrchestratorImpressionRegistry = OrchestratorImpressionRegistry(),
)

internal suspend fun startSessionServices(
    context: Context,
    appKey: String,
    configService: ConfigService,
    metricsTracker: MetricsTelemetryTracker,
    eventTracker: EventTelemetryTracker,
    bidTokenCoalescer: BidTokenCollectionCoalescer,
): CXResult<SessionServices> {
    /**
     * This reads the config current at call time; later configs reach the session only through the
     * rewire subscription.
     */
    val config = configService.store.current.config
    if (config.bidders.isEmpty()) return CloudXErrorCode.NO_NETWORKS_CONFIGURED.toFailure()
    val registry = AdapterReadinessRegistry()
    val started = startAdapters(context, config.bidders, registry, metricsTracker)
    // CloudX's own renderer needs no adapter; any other bidder needs its adapter found.
    if (started.isEmpty() && config.bidders.keys.all { it.toAdapterPackagePrefix() != null }) {
        return CloudXErrorCode.NO_ADAPTERS_FOUND.toFailure()
    }
    /**
     * The collector is set immediately, while providers stay empty here.
     */
    val bidTokens = BidTokenWiringSeam().apply { collector = bidTokenCoalescer }

    val sdkBlock = SDKBlockProvider {
        JSONObject().put("sdkVersion", BuildConfig.SDK_VERSION_NAME).put("bundle", context.packageName)
    }
    val realizedPriceStore = RealizedPriceStore()
    val impressionRegistry = OrchestratorImpressionRegistry()
    /**
     * The builder gets a lambda for the current config revision hash. It is read on each call and
     * gives an empty string when there is no revision.
     */
    val optionalServices = OptionalServices(
        DefaultOptionalServiceBuilder(
            context, appKey, eventTracker, sdkBlock, realizedPriceStore, impressionRegistry,
        ) { configService.store.current.revision?.hash.orEmpty() },
    )
    /**
     * Services are installed for the initial config before the rewire subscription exists, and
     * reconcile later starts from this same config.
     */
    optionalServices.install(config)

    /**
     * The optional-services stop comes first, ahead of the remote log, cached-bid reuse and rewire
     * stops.
     */
    val stops = mutableListOf<() -> Unit>(InitializeOptionalServicesStop(optionalServices))
    registerInitRemoteLog(config.remoteLogEndpointUrl, appKey)?.let(stops::add)
    val cachedBidReuse = startCachedBidReuse(context, registry, metricsTracker)
    stops += StartCachedBidReuseStop(cachedBidReuse)
    stops += wireConfigRewires(configService, optionalServices)
    /**
     * Adapter factories come only from started, so a skipped network gets none. Mediator factories
     * come from the configured mediators and the debug test-mode flag.
     */
    return SessionServices(
        registry,
        bidTokens,
        optionalServices,
        stops,
        context,
        appKey,
        BidSignalsProvider(context),
        BidTokenRefiller(bidTokens, ExtrasTimeoutMs(BidderConfigReader(configService.store))),
        cachedBidReuse,
        RealizedPriceFeed(realizedPriceStore),
        adapterFactories = loadAdapterFactories(started, metricsTracker),
        mediatorFactories = loadMediatorFactories(context, config.mediators, CXDebugConfig.forceTestMode == true, metricsTracker),
        orchestratorImpressionRegistry = impressionRegistry,
    ).toSuccess()
}

/** Sends the session's warnings and errors to [endpointUrl], when the config names one. */
private fun registerInitRemoteLog(endpointUrl: String?, appKey: String): (() -> Unit)? =
    endpointUrl?.let { RegisterInitRemoteLogStop(RemoteLogWiring(it, appKey).apply { start() }) }

private fun startCachedBidReuse(
    context: Context,
    registry: AdapterReadinessRegistry,
    metricsTracker: MetricsTelemetryTracker,
): CachedBidReuse {
    // Cached-bid reuse wraps the readiness registry and the metrics tracker, and it is started
    // before being returned.
    val reuse = CachedBidReuse(
        context,
        AndroidAutoTimeProvider(context),
        CachedBidReuseIsStarted(registry),
        CachedBidReuseMetricTracker(metricsTracker),
    )
    reuse.start()
    return reuse
}

/**
 * Each config applied in session is persisted and the optional services whose inputs changed are
 * rebuilt. Returns the stop callback.
 */
private fun wireConfigRewires(configService: ConfigService, optionalServices: OptionalServices): () -> Unit {
    val persist = WireConfigRewiresPersist(configService)
    val scope = ThreadUtils.createIOScope("ConfigRewires")
    var previous = configService.store.current.config
    scope.launch {
        // drop(1) skips the flow's first emission. So only configs that arrive after subscription
        // are persisted and reconciled, and each one is persisted before reconcile runs.
        configService.store.snapshots.drop(1).collect { snapshot ->
            persist(snapshot)
            // previous is updated only after reconcile runs. For example, configs A, B, C lead to
            // reconcile(A, B) and then reconcile(B, C).
            optionalServices.reconcile(previous, snapshot.config)
            previous = snapshot.config
        }
    }
    // Cancelling the scope ends the subscription, while the services themselves are stopped by
    // their own callbacks.
    return { scope.cancel() }
}
