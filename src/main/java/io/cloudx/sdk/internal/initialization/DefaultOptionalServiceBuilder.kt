/*
 * Builds the optional SDK services from a fetched Config, and each service is enabled only when
 * the config carries its endpoint URL; otherwise its builder returns null. The constructor holds
 * the shared dependencies, and the builders pass them into the services they create. These include
 * the app context, app key, telemetry tracker, SDK block provider, realized price store,
 * impression registry and config token supplier. Each builder call constructs a new service
 * object, so two calls yield two separate services.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.arbiter.ArbiterApi
import io.cloudx.sdk.internal.arbiter.ArbiterRequestProvider
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.provider.ApplovinIlrd
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider

internal class DefaultOptionalServiceBuilder(
    private val appContext: Context,
    private val appKey: String,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val realizedPriceStore: RealizedPriceStore,
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry,
    private val configPayloadTokenProvider: () -> String,
) : OptionalServiceBuilder {

    private val logger: CloudXLogger = CXLogger.forComponent("OptionalServices")

    /**
     * A null arbiterEndpointUrl disables the arbiter, and the request timeout comes from the same
     * config.
     */
    override fun arbiter(config: Config): ArbiterService? =
        config.arbiterEndpointUrl?.let { url ->
            logger.i("Arbiter enabled: $url")
            // The config token supplier is passed on uninvoked, so ArbiterRequestProvider gets the
            // function itself rather than a token read at build time.
            ArbiterService(
                appKey = appKey,
                api = ArbiterApi(appContext, url, config.arbiterTimeoutMs),
                requestProvider = ArbiterRequestProvider(
                    sdkBlockProvider,
                    configPayloadTokenProvider,
                    realizedPriceStore
                ),
            )
        }

    override fun ilrd(config: Config): IlrdTracker? =
        config.sdkAdRevenueEndpointUrl?.let { endpoint ->
            logger.i("adRevenue (ILRD) tracking enabled")
            // One PublisherReportedIlrd instance is both registered in the service's provider map
            // under PublisherReported and handed to IlrdTracker, so both refer to the same object.
            val publisherReportedIlrd = PublisherReportedIlrd()
            val service = IlrdService(
                providers = mapOf(
                    IlrdProvider.Platform.AppLovin to ApplovinIlrd(appContext, config.accountName),
                    IlrdProvider.Platform.LevelPlay to LevelPlayIlrd(),
                    IlrdProvider.Platform.PublisherReported to publisherReportedIlrd,
                ),
                endpointUrl = endpoint,
            )
            // Auction results are read from CXAdLoader when ilrd is called, not stored in this
            // builder.
            IlrdTracker(
                ilrdService = service,
                eventTelemetryTracker = eventTelemetryTracker,
                auctionResults = CXAdLoader.getAuctionResults(),
                publisherReportedIlrd = publisherReportedIlrd,
                orchestratorImpressionRegistry = orchestratorImpressionRegistry,
            )
        }

    /**
     * Unlike the other two builders, this one is suspend and logs nothing when enabled; it returns
     * null when neftaInitUrl is absent.
     */
    override suspend fun nefta(config: Config): CXNeftaService? =
        config.neftaInitUrl?.let { neftaInitUrl ->
            CXNeftaService(
                stateRepository = CXNeftaStateRepository.create(appContext),
                requestProvider = CXNeftaRequestProvider(appContext, config.country),
                api = CXNeftaApi(appContext, neftaInitUrl),
            )
        }
}
