/*
 * Starts the configured bidders' adapters and records their init progress in an
 * AdapterReadinessRegistry. For each bidder, the adapter's Initializer object is loaded by package
 * prefix and checked against its metadata. It is then marked started and initialized with a
 * listener that marks the network ready or failed. The returned list holds the networks whose
 * initialize was called or posted, not the ones that finished.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.ThreadUtils

/**
 * Finds each configured bidder's adapter (`<prefix>Initializer`) and starts it: the network is
 * marked started in [registry], then ready or failed as the adapter reports. A bidder whose
 * adapter is absent from the class path, or is incompatible, is skipped. Returns the networks
 * whose adapter was started; their init runs on without being awaited here.
 */
internal fun startAdapters(
    context: Context,
    bidders: Map<AdNetwork, Config.Bidder>,
    registry: AdapterReadinessRegistry,
    tracker: MetricsTelemetryTracker? = null,
    metadata: AdapterMetadataResolver = AdapterMetadataResolver.instance,
): List<AdNetwork> {
    val logger = CXLogger.forComponent("AdapterInit")
    return bidders.mapNotNull { (network, bidder) ->
        val prefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
        val initializer = AdapterObjectLoader.load("${prefix}Initializer", logger, tracker) as? CloudXAdapterInitializer
        if (initializer == null) {
            logger.w("Adapter absent for ${network.networkName}")
            return@mapNotNull null
        }
        val compatibility = AdapterCompatibility.of(metadata.metadataFor(network))
        if (compatibility != AdapterCompatibility.Compatible) {
            logger.e("Adapter for ${network.networkName} not started: $compatibility")
            return@mapNotNull null
        }
        // Marking started comes before initialize runs, so a ready or failed mark from an adapter
        // that reports synchronously always lands after it.
        registry.markStarted(network)
        val params = CloudXAdapterInitParams(
            context.applicationContext ?: context,
            CXLogger.forComponent(network.networkName),
            object : CloudXAdapterInitListener {
                override fun onInitialized() = registry.markReady(network)
                override fun onInitializationFailed(error: CloudXError) {
                    logger.e("Adapter ${network.networkName} failed to initialize: ${error.message}")
                    registry.markFailed(network)
                }
            },
            bidder.initData,
        )
        // A throw from initialize becomes a failed mark instead of escaping, so one broken adapter
        // on the direct path does not abort the loop over the remaining bidders.
        val run = {
            try {
                initializer.initialize(params)
            } catch (t: Throwable) {
                logger.e("Adapter ${network.networkName} threw during initialize", t)
                registry.markFailed(network)
            }
        }
        // Main-thread adapters are posted and not awaited, so a failure can be marked after this
        // function has already returned the network as started.
        if (initializer.initThreadRequirement == CloudXAdapterThreadRequirement.MAIN) ThreadUtils.runOnMain(run) else run()
        network
    }
}
