package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * One auction of an ad unit: its [bids], best first, received at [receivedAtElapsedMs]. The
 * outcomes of its bids go to [bidOutcomes], which the ad unit's next bid request reports.
 */
internal class Auction(
    val bids: List<Bid>,
    val auctionId: String,
    val auctionPayload: String,
    val adUnitId: String,
    val adUnitName: String?,
    val adType: AdType,
    val receivedAtElapsedMs: Long,
    val bidOutcomes: BidOutcomes,
    val orchestrationId: String? = null,
    val configPayload: String? = null,
) {
    /** "cloudx" when the auction runs as a load plan's attempt, which is when it has an orchestration. */
    val mediatorName: String? get() = "cloudx".takeIf { orchestrationId != null }

    fun toAuctionContext(): TelemetryAuctionContext = TelemetryAuctionContext(
        auctionId = auctionId,
        adUnitId = adUnitId,
        adType = adType.name,
        orchestrationId = orchestrationId,
        adUnitName = adUnitName,
        mediatorName = mediatorName,
        configPayload = configPayload,
    )
}

/** What became of one bid of an auction. */
internal data class BidOutcome(val bidId: String, val networkName: String, val rank: Int, val result: Result) {
    enum class Result { WIN, LOSS, ERROR }

    fun toJson(): JSONObject =
        JSONObject().put("bidId", bidId).put("network", networkName).put("rank", rank).put("result", result.name)

    companion object {
        fun fromJson(json: JSONObject) = BidOutcome(
            json.getString("bidId"),
            json.getString("network"),
            json.getInt("rank"),
            Result.valueOf(json.getString("result")),
        )
    }
}

/** The bid outcomes of an ad unit's last auction, held until its next bid request takes them. */
internal class BidOutcomes {
    private var last: JSONObject? = null

    @Synchronized
    fun setBidOutcomes(auctionId: String, auctionPayload: String, outcomes: List<BidOutcome>) {
        last = JSONObject().put("auctionId", auctionId).put("auctionPayload", auctionPayload)
            .put("bids", JSONArray(outcomes.map { it.toJson() }))
    }

    @Synchronized
    fun take(): JSONObject? = last.also { last = null }
}

/** The fields an ad or bid event carries for [this] auction. */
internal fun TelemetryAuctionContext.toEventFields(auctionPayload: String, bidPayload: String): Map<String, Any?> = mapOf(
    "auctionId" to auctionId,
    "adUnitId" to adUnitId,
    "adType" to adType,
    "orchestrationId" to orchestrationId,
    "adUnitName" to adUnitName,
    "networkName" to networkName,
    "configPayload" to configPayload,
    "auctionPayload" to auctionPayload,
    "bidPayload" to bidPayload,
)

/** Reports that a loaded bid expired before it was shown, so it counts as lost. */
internal fun reportBidExpiryLoss(
    eventTelemetryTracker: EventTelemetryTracker,
    auctionContext: TelemetryAuctionContext,
    auctionPayload: String,
    bidPayload: String,
) {
    eventTelemetryTracker.trackAdEvent("bid_expired", auctionContext.toEventFields(auctionPayload, bidPayload))
}
