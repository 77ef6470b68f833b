/*
 * Turns SDK errors and ad, bid and orchestration events into JSON entries and hands them to
 * MetricsTelemetryTracker's queue, so they travel in the same batches as its measurements. Each
 * typed method builds a field map and passes it through trackAdEvent, which drops null values and
 * stamps the event name and the current time in milliseconds; trackError builds its entry
 * directly. Nothing is posted from here: the metrics tracker decides when a batch is sent.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.mediator.OrchestrationSummary
import org.json.JSONObject

/** Sends SDK events (as entries with an `event` name) in the same batches as the measurements. */
class EventTelemetryTracker(private val metrics: MetricsTelemetryTracker) {

    /**
     * With org.json, putting a null value removes the key, so a null details leaves no details
     * field in the entry.
     */
    fun trackError(message: String, details: String?) {
        metrics.enqueue(
            JSONObject().put("event", "error")
                .put("message", message)
                .put("details", details)
                .put("ts", System.currentTimeMillis()),
        )
    }

    /** An ad's or a bid's [event] (e.g. "bid_win", "impression") with its [fields]; null fields are left out. */
    fun trackAdEvent(event: String, fields: Map<String, Any?>) {
        // Filtering first keeps null fields out of the entry entirely. The event name and ts are
        // put last and replace any same-named field; for example fields {network=x, floor=null}
        // give {network: x, event: ..., ts: ...}.
        metrics.enqueue(JSONObject(fields.filterValues { it != null }).put("event", event).put("ts", System.currentTimeMillis()))
    }

    /** A load plan's orchestration starts for an ad unit. */
    internal fun trackOrchestrationStart(
        orchestrationId: String,
        adUnitId: String,
        adType: String,
        adUnitName: String?,
        configPayload: String?,
    ) {
        // adUnitName and configPayload may be null; they are then absent from the entry.
        trackAdEvent(
            "orchestration_start",
            mapOf(
                "orchestrationId" to orchestrationId,
                "adUnitId" to adUnitId,
                "adType" to adType,
                "adUnitName" to adUnitName,
                "configPayload" to configPayload,
            ),
        )
    }

    /** One mediator attempt of an orchestration ended: with an ad and its revenue, or with [error]. */
    internal fun trackMediatorAttempt(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        latencyMs: Long,
        revenuePerImpressionUsd: Double?,
        revenuePrecision: String?,
        floorRevenuePerImpressionUsd: Double?,
        error: CloudXError?,
        mediatorAttemptPayload: String?,
    ) {
        // The auction fields and the attempt fields share no key, so the merge loses nothing. A
        // failed attempt with null revenue gives errorCode and errorMessage but no revenue; a fill
        // with a null error gives revenue and no error fields.
        trackAdEvent(
            "mediator_attempt",
            auction.toFields(auctionPayload, bidPayload) + mapOf(
                "latencyMs" to latencyMs,
                "revenue" to revenuePerImpressionUsd,
                "revenuePrecision" to revenuePrecision,
                "floor" to floorRevenuePerImpressionUsd,
                "errorCode" to error?.code?.code,
                "errorMessage" to error?.message,
                "mediatorAttemptPayload" to mediatorAttemptPayload,
            ),
        )
    }

    /** The orchestration selected the ad of [auction]. */
    internal fun trackOrchestratorSelection(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        latencyMs: Long,
        mediatorAttemptPayload: String?,
        orchestrationSummary: OrchestrationSummary,
        postBidAttempted: Boolean?,
        revenuePerImpressionUsd: Double,
    ) {
        // Merges three maps; on a repeated key the later map would win, but the keys shown here
        // are all distinct.
        trackAdEvent(
            "orchestrator_selection",
            auction.toFields(auctionPayload, bidPayload) + orchestrationSummary.toFields() + mapOf(
                "latencyMs" to latencyMs,
                "mediatorAttemptPayload" to mediatorAttemptPayload,
                "postBidAttempted" to postBidAttempted,
                "revenue" to revenuePerImpressionUsd,
            ),
        )
    }

    /** The orchestration ended without an ad. */
    internal fun trackOrchestratorSelectionFailure(
        orchestrationId: String,
        adUnitId: String,
        adType: String,
        adUnitName: String?,
        error: CloudXError,
        latencyMs: Long,
        configPayload: String?,
        orchestrationSummary: OrchestrationSummary,
        postBidAttempted: Boolean?,
    ) {
        // There is no auction context here, so the identity fields come straight from the
        // arguments; error is non-null, so errorCode is always present.
        trackAdEvent(
            "orchestrator_selection_failure",
            orchestrationSummary.toFields() + mapOf(
                "orchestrationId" to orchestrationId,
                "adUnitId" to adUnitId,
                "adType" to adType,
                "adUnitName" to adUnitName,
                "errorCode" to error.code.code,
                "errorMessage" to error.message,
                "latencyMs" to latencyMs,
                "configPayload" to configPayload,
                "postBidAttempted" to postBidAttempted,
            ),
        )
    }

    /**
     * The two payloads are arguments rather than context fields, so each event supplies its own;
     * null context fields drop out in trackAdEvent.
     */
    private fun TelemetryAuctionContext.toFields(auctionPayload: String, bidPayload: String): Map<String, Any?> = mapOf(
        "auctionId" to auctionId,
        "adUnitId" to adUnitId,
        "adType" to adType,
        "orchestrationId" to orchestrationId,
        "adUnitName" to adUnitName,
        "mediatorName" to mediatorName,
        "networkName" to networkName,
        "configPayload" to configPayload,
        "auctionPayload" to auctionPayload,
        "bidPayload" to bidPayload,
    )

    /**
     * Sends highestRevenuePerImpressionUsd under the shorter key highestRevenue.
     */
    private fun OrchestrationSummary.toFields(): Map<String, Any?> = mapOf(
        "attempts" to attempts,
        "fills" to fills,
        "highestRevenue" to highestRevenuePerImpressionUsd,
    )
}
