package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult

/**
 * Loads through the orchestrator built by [orchestratorLoaderFactory] when the ad unit has a
 * [loadPlan], else through [standardLoader]. A load is refused while [snapshotProvider] fails (the
 * live config no longer has the ad unit). The other calls go to the loader of the latest load.
 */
internal class LoadPlanRouter<T>(
    private val standardLoader: AdLoader<T>,
    private val snapshotProvider: () -> CXResult<AuctionLoadSnapshot>,
    private val orchestratorLoaderFactory: ((Config.LoadPlan) -> AdLoader<T>)?,
    private val loadPlan: Config.LoadPlan?,
) : AdLoader<T> {
    private val orchestratorLoader: AdLoader<T>? by lazy { loadPlan?.let { orchestratorLoaderFactory?.invoke(it) } }

    @Volatile
    private var current: AdLoader<T> = standardLoader

    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>> {
        (snapshotProvider() as? CXResult.Failure)?.let { return it }
        current = orchestratorLoader ?: standardLoader
        return current.load(loadStartTimeMs, orchestrationId)
    }

    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot get() = current.lastAuctionSnapshot

    override fun clearAuctionDedup(auctionId: String) = current.clearAuctionDedup(auctionId)

    override fun release(loadedAd: LoadedAd<out T>) = current.release(loadedAd)

    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) =
        current.trackExpiry(telemetry, source)

    override fun trackExpiryLoss(telemetry: AdLoadTelemetry?) = current.trackExpiryLoss(telemetry)

    override fun trackExpiryMetric(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) =
        current.trackExpiryMetric(telemetry, source)

    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) =
        current.recordBidderRenderFailure(bidder, error, latencyMs)
}
