/*
 * Renderers report named events, with an optional reason, subsystem, error code and duration,
 * through RendererTelemetry; MetricsRendererTelemetry wraps each one in a
 * TelemetryMetric.RendererEvent with one fixed RendererTelemetryContext.
 * buildRendererTelemetryContext fills that context from a Bid plus the auction id, ad-unit format
 * and raw auction response, so every event of one bid carries the same identifiers.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/** Where a renderer reports what happened to the creative it renders. */
internal interface RendererTelemetry {
    fun track(
        event: String,
        reason: String? = null,
        subsystem: String? = null,
        errorCode: Int? = null,
        durationMs: Long? = null,
    )
}

/** The bid a renderer's events belong to. */
data class RendererTelemetryContext(
    val auctionId: String,
    val bidId: String,
    val networkName: String,
    val adUnitFormat: String,
    val creativeType: String?,
    val auctionPayload: String,
)

/**
 * creativeType is the enum name of the bid's creative type, or null when the bid has none.
 */
internal fun buildRendererTelemetryContext(
    bid: Bid,
    auctionId: String,
    adUnitFormat: String,
    auctionBidResponse: String,
): RendererTelemetryContext =
    RendererTelemetryContext(auctionId, bid.id, bid.networkNameRaw, adUnitFormat, bid.creativeType?.name, auctionBidResponse)

/** Sends each renderer event as a metric. */
internal class MetricsRendererTelemetry(
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val context: RendererTelemetryContext,
) : RendererTelemetry {
    /**
     * The override takes the interface's default arguments, so callers such as the VAST banner may
     * pass only the event name.
     */
    override fun track(event: String, reason: String?, subsystem: String?, errorCode: Int?, durationMs: Long?) {
        metricsTelemetryTracker.track(TelemetryMetric.RendererEvent(context, event, reason, subsystem, errorCode, durationMs))
    }
}
