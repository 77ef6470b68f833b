/*
 * Turns a mediator plug-in's ad info into telemetry records and counts one attempt's ad lifecycle.
 * MediatorAdLifecycleData carries the placement and custom data the caller knows, plus what the
 * plug-in reported, and toCloudXAd builds the public ad with no ad values and no placement. A
 * tracker instance sends every event through its private track method, which stamps each one with
 * the auction context, the mediation auction id set at load or update, and the attempt payload.
 * Two atomic flags gate counting: impressed lets an impression count once, and released stops
 * impressions and clicks after releaseSelection.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXAd
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import java.util.concurrent.atomic.AtomicBoolean

/** A mediator ad's placement and custom data, with the network and revenue it reported. */
internal data class MediatorAdLifecycleData(
    val placement: String?,
    val customData: String?,
    val networkName: String?,
    val networkPlacement: String?,
    val revenue: Double?,
    val revenuePrecision: String?,
)

/**
 * Placement and custom data come from the caller, not from the ad info; the loaded and updated
 * events pass null for both.
 */
internal fun CloudXMediatorAdInfo.toLifecycleData(placement: String?, customData: String?) =
    MediatorAdLifecycleData(placement, customData, networkName, networkPlacement, revenue, revenuePrecision)

/** The ad of the SDK's ad unit [cloudXAdUnitId] that the mediator [mediatorName] filled. */
internal fun CloudXMediatorAdInfo.toCloudXAd(cloudXAdUnitId: String, mediatorName: String): CloudXAd = CXAd(
    adUnitId = cloudXAdUnitId,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    adValues = emptyMap(),
    adFormat = format,
    placement = null,
    mediatorName = mediatorName,
)

/**
 * Reports one mediator attempt's ad under its [auctionContext]: load, impression (once; revenue
 * records of the ad unit are attributed to its [payload] from then on), clicks, rewards, errors and
 * destruction. Once the ad's selection is released, its late impressions and clicks are not counted.
 */
internal class MediatorAdLifecycleTracker(
    private val auctionContext: TelemetryAuctionContext,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    private val impressionRegistry: OrchestratorImpressionRegistry?,
    private val payload: String?,
    outcome: OrchestrationOutcome,
) {
    /**
     * Set by the first counted impression and never reset; trackDestroyed reports it and
     * didFireImpression exposes it.
     */
    private val impressed = AtomicBoolean(false)
    /**
     * Set by releaseSelection and never cleared; after that, impressions and clicks are dropped,
     * while rewards, errors and destruction are still reported.
     */
    private val released = AtomicBoolean(false)

    /**
     * Written by the load callbacks and read by every track call, possibly on other threads, hence
     * volatile.
     */
    @Volatile
    private var mediationAuctionId: String? = null

    val didFireImpression: Boolean get() = impressed.get()

    fun registerLoadedAd(adInfo: CloudXMediatorAdInfo, mediationAuctionId: String?) {
        // Overwrites any earlier id, and a null argument clears it.
        this.mediationAuctionId = mediationAuctionId
        track("mediator_ad_loaded", adInfo.toLifecycleData(null, null))
    }

    fun updateLoadedAd(adInfo: CloudXMediatorAdInfo, mediationAuctionId: String?) {
        // Unlike registerLoadedAd, a null id keeps the id already known, so an update without one
        // does not erase it.
        this.mediationAuctionId = mediationAuctionId ?: this.mediationAuctionId
        track("mediator_ad_updated", adInfo.toLifecycleData(null, null))
    }

    fun trackImpression(data: MediatorAdLifecycleData) {
        // compareAndSet lets exactly one caller through even when two impressions race. A released
        // ad returns before touching the flag, so impressed stays false and trackDestroyed then
        // reports false.
        if (released.get() || !impressed.compareAndSet(false, true)) return
        sessionMetricsTracker.trackImpression()
        // Revenue attribution moves to this attempt only when both a payload and a registry exist;
        // the registry keeps just the last payload per ad unit.
        payload?.let { impressionRegistry?.record(auctionContext.adUnitId, it) }
        track("impression", data)
    }

    fun trackClick(data: MediatorAdLifecycleData) {
        // Clicks are not deduplicated: each call made before release is counted.
        if (released.get()) return
        sessionMetricsTracker.trackClick()
        track("click", data)
    }

    fun trackReward(reward: CloudXReward, data: MediatorAdLifecycleData) {
        track("reward", data, "rewardLabel" to reward.label, "rewardAmount" to reward.amount)
    }

    fun trackDisplayError(error: CloudXError, data: MediatorAdLifecycleData) {
        track("ad_error", data, "errorCode" to error.code.code, "errorMessage" to error.message)
    }

    fun trackLoadError(error: CloudXError) {
        track("mediator_load_error", null, "errorCode" to error.code.code, "errorMessage" to error.message)
    }

    fun trackDestroyed(reason: String, data: MediatorAdLifecycleData?) {
        // Tells whether an impression was counted before the destroy.
        track("ad_destroyed", data, "reason" to reason, "impressed" to impressed.get())
    }

    /** The ad no longer holds the ad unit's selection (it lost, or it is destroyed). */
    fun releaseSelection() {
        released.set(true)
    }

    /**
     * Caller fields are appended after the common keys; since later pairs win in Map plus, a field
     * with a common key's name would replace that key's value.
     */
    private fun track(event: String, data: MediatorAdLifecycleData?, vararg fields: Pair<String, Any?>) {
        eventTelemetryTracker.trackAdEvent(
            event,
            mapOf(
                "adUnitId" to auctionContext.adUnitId,
                "adType" to adType.name,
                "auctionId" to auctionContext.auctionId,
                "orchestrationId" to auctionContext.orchestrationId,
                "mediatorName" to auctionContext.mediatorName,
                "mediationAuctionId" to mediationAuctionId,
                "mediatorAttemptPayload" to payload,
                "placement" to data?.placement,
                "customData" to data?.customData,
                "networkName" to data?.networkName,
                "revenue" to data?.revenue,
                "revenuePrecision" to data?.revenuePrecision,
            ) + fields,
        )
    }
}
