package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult

/** Loads one ad of an ad unit per [load]; what it loaded is given back through [release]. */
internal interface AdLoader<T> {
    suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>>

    /** The latest auction of this loader, as the selection and telemetry read it. */
    val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot

    fun clearAuctionDedup(auctionId: String)

    /** Destroys a loaded ad that will not be shown. */
    fun release(loadedAd: LoadedAd<out T>)

    /** Reports a loaded ad's expiry: the metric and the bid's loss. */
    fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source)

    fun trackExpiryLoss(telemetry: AdLoadTelemetry?)

    fun trackExpiryMetric(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source)

    fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long)
}
