/*
 * Reports the lifecycle of one loaded ad to event telemetry: impression, click, reward, error and
 * destruction. Each event carries the same bid fields, taken from the tracking context, and then
 * its own fields. Impressions and clicks also raise the session counters. An atomic flag makes
 * only the first impression count; that one feeds the realized price and forgets the cached bid.
 * The flag is reported again when the ad is destroyed.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import java.util.concurrent.atomic.AtomicBoolean

/** The bid an ad's lifecycle events are reported for. */
internal data class AdLifecycleTrackingContext(
    val adUnitId: String,
    val auctionId: String,
    val auctionPayload: String,
    val bidPayload: String,
    val bidId: String,
    val networkName: String,
    val price: Double,
)

/**
 * Copies the bid's id, raw network name and price, so the tracker keeps no reference to the
 * BidContext.
 */
internal fun BidContext.toAdLifecycleTrackingContext(): AdLifecycleTrackingContext =
    AdLifecycleTrackingContext(adUnitId, auctionId, auctionPayload, bidPayload, bid.id, bid.networkNameRaw, bid.price)

/**
 * Reports one loaded ad's impression (once; its price becomes the ad unit's realized price and its
 * saved bid is used up),
 * clicks, rewards, errors and destruction.
 */
internal class AdLifecycleTracker(
    private val adLifecycleTrackingContext: AdLifecycleTrackingContext,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val realizedPriceFeed: RealizedPriceFeed?,
    private val cachedBidReuse: CachedBidReuse? = null,
) {
    /**
     * Becomes true on the first trackImpression; any later impression call finds it set and
     * returns early.
     */
    private val impressed = AtomicBoolean(false)

    val didFireImpression: Boolean get() = impressed.get()

    fun trackImpression(placement: String?, customData: String?, adapterExtraInfo: Bundle?) {
        // compareAndSet lets only one of several duplicate or concurrent impression callbacks go
        // on, so the counters, the price feed and the cache each see a single impression.
        if (!impressed.compareAndSet(false, true)) return
        sessionMetricsTracker.trackImpression()
        // When no feed or cache is given, these two steps are skipped and the impression is still
        // counted and reported.
        realizedPriceFeed?.onImpression(adLifecycleTrackingContext.adUnitId, adLifecycleTrackingContext.price)
        cachedBidReuse?.forget(adLifecycleTrackingContext.adUnitId, adLifecycleTrackingContext.bidId)
        track("impression", "placement" to placement, "customData" to customData)
    }

    fun trackClick(placement: String?, customData: String?, adapterExtraInfo: Bundle?) {
        sessionMetricsTracker.trackClick()
        track("click", "placement" to placement, "customData" to customData)
    }

    fun trackReward(reward: CloudXReward, placement: String?, customData: String?, adapterExtraInfo: Bundle?) {
        track("reward", "placement" to placement, "customData" to customData, "rewardLabel" to reward.label, "rewardAmount" to reward.amount)
    }

    fun trackError(error: CloudXError) {
        track("ad_error", "errorCode" to error.code.code, "errorMessage" to error.message)
    }

    fun trackDestroyed(reason: String) {
        // Tells whether the ad was destroyed after its impression or before one ever fired.
        track("ad_destroyed", "reason" to reason, "impressed" to impressed.get())
    }

    /**
     * In the map sum, the event's own fields come after the shared ones, so an event field with
     * the same key would replace the shared value.
     */
    private fun track(event: String, vararg fields: Pair<String, Any?>) {
        val context = adLifecycleTrackingContext
        eventTelemetryTracker.trackAdEvent(
            event,
            mapOf(
                "adUnitId" to context.adUnitId,
                "auctionId" to context.auctionId,
                "auctionPayload" to context.auctionPayload,
                "bidPayload" to context.bidPayload,
                "networkName" to context.networkName,
                "revenue" to context.price,
            ) + fields,
        )
    }
}
