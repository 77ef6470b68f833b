/*
 * Wraps a rewarded ad adapter. Its callbacks become a stream of wrapper events, and the wrapper
 * exposes suspending load and show calls. The adapter is built in init with a listener that
 * records load extras, reports each action to the lifecycle tracker and emits an event. load
 * subscribes to that stream before it starts the adapter. It then races the first Load or Error
 * event against the network request gate's denial. show stores the placement and custom data that
 * later impression, click and reward callbacks report, and it refuses once freshness rejects the
 * show. destroy runs once: it closes the gate, cancels the event scope and releases the adapter on
 * the main thread.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.destroyOnMain
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.withRealizedRevenue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.selects.select

/**
 * createRewardedAdapter is called exactly once, during construction, with this wrapper's listener.
 * rewardProvider is consulted only for rewards whose mediator is "cloudx".
 */
internal class RewardedAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    private val freshness: FullscreenAdFreshness = FullscreenAdFreshness(),
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    private val rewardProvider: () -> CloudXReward? = { null },
    createRewardedAdapter: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter
) : RewardedWrapper {

    private val scope: CoroutineScope = ThreadUtils.createMainScope("RewardedAdapterWrapper")
    private val logger = CXLogger.forAdUnit(tag = "RewardedAdapterWrapper", adUnitId = ad.adUnitId)

    // With replay 0, events emitted while nothing is collecting are not kept. tryEmit fails only
    // when a slow collector has filled the 64 extra slots.
    private val _event: MutableSharedFlow<RewardedWrapperEvent> = MutableSharedFlow(
        replay = 0, // No new subscribers should get old events.
        extraBufferCapacity = 64 // Adjust to the number of maximum possible simultaneous events.
    )
    // This keeps the most recent error, from the adapter or from an expired show, so callers can
    // read it after the non-replaying event has passed.
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    /**
     * Events are time-sequenced.
     */
    override val event: SharedFlow<RewardedWrapperEvent> = _event

    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override val didStartNetworkRequest: Boolean
        get() = networkRequestStartGate.didStart

    override val viewContext: Context?
        get() = null

    // This is assigned once in init from the factory's result.
    private val rewardedAdapter: CloudXRewardedAdapter

    // Once this is set, the click, impression and reward callbacks are ignored. The load, error,
    // display and hide callbacks do not check it.
    private val destroyed = AtomicBoolean(false)

    // show sets this. It stays null until show is called, and snapshots and tracking calls use it.
    private var placement: String? = null

    private var customData: String? = null

    @Volatile
    private var loadExtraInfo: Bundle? = null

    // The impression callback sets this from the merged extras. Every snapshot taken afterwards
    // includes it.
    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    override val deadline: BidDeadline?
        get() = freshness.deadline

    override fun setBidDeadlineEnforcement(enforced: () -> Boolean) = freshness.setEnforcement(enforced)

    private fun createAdapterListener(): CloudXRewardedAdapterListener =
        object : CloudXRewardedAdapterListener {
            override fun onAdLoaded(extraInfo: Bundle?) {
                // Freshness records the load before the Load event goes out, so a caller resuming
                // from load already sees the deadline state.
                freshness.markLoaded()
                loadExtraInfo = copyExtraInfo(extraInfo)
                emitEvent(RewardedWrapperEvent.Load(adSnapshot()))
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                // The error is given a wire error code taken from the adapter's extras before it
                // is tracked, emitted and stored.
                val error = error.withWireErrorCodeFrom(extraInfo)
                adLifecycleTracker.trackError(error)
                emitEvent(RewardedWrapperEvent.Error(adSnapshot(), error))
                _lastErrorEvent.value = error
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                emitEvent(RewardedWrapperEvent.Show(adSnapshot()))
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                emitEvent(RewardedWrapperEvent.Hide(adSnapshot()))
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                if (destroyed.get()) return
                adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedWrapperEvent.Click(adSnapshot()))
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                if (destroyed.get()) return
                val effectiveExtraInfo = effectiveExtraInfo(extraInfo)
                adLifecycleTracker.trackImpression(
                    placement,
                    customData,
                    effectiveExtraInfo
                )
                // Revenue is stored before the snapshot is taken, so the Impression and
                // RevenuePaid events carry the same snapshot, revenue included.
                realizedRevenue = effectiveExtraInfo.toRealizedRevenue()
                val liveAd = adSnapshot()
                emitEvent(RewardedWrapperEvent.Impression(liveAd))
                emitEvent(RewardedWrapperEvent.RevenuePaid(liveAd))
            }

            override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
                if (destroyed.get()) return

                val liveAd = adSnapshot()
                // Example: for mediator "cloudx", if rewardProvider returns null, the adapter's
                // reward is used. For any other mediator, the adapter's reward is always used.
                val effectiveReward = if (liveAd.mediatorName == "cloudx") {
                    // Prefer the reward from [rewardProvider]; fall back to whatever the adapter reported.
                    rewardProvider() ?: reward
                } else {
                    reward
                }

                adLifecycleTracker.trackReward(effectiveReward, placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedWrapperEvent.Reward(liveAd, effectiveReward))
            }
        }

    init {
        rewardedAdapter = createRewardedAdapter(createAdapterListener())
    }

    // The snapshot is rebuilt on every call, so events emitted before show carry a null placement
    // and events before an impression carry no revenue.
    private fun adSnapshot(): CloudXAd = ad.withPlacement(placement).withRealizedRevenue(realizedRevenue)

    override val currentAdSnapshot: CloudXAd get() = adSnapshot()

    // Load-time extras are combined with the extras of each event; null when neither has any.
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? = mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun emitEvent(event: RewardedWrapperEvent) {
        // When the buffer is full, the event is dropped and only logged. load could then wait for
        // a Load or Error that never arrives.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    override val isTransferable: Boolean get() = transferable

    /** Reports a show() rejected because the ad expired, the same way adapter errors are reported. */
    private fun reportShowFailure(error: CloudXError) {
        logger.w("show() rejected: ad expired")
        adLifecycleTracker.trackError(error)
        emitEvent(RewardedWrapperEvent.Error(adSnapshot(), error))
        _lastErrorEvent.value = error
    }

    override val isDestroyed: Boolean get() = destroyed.get()

    // Readiness comes from freshness state alone and does not ask the adapter. It needs a deadline
    // to exist, so it is false before a deadline has been set.
    override val isLatchedReady: Boolean get() =
        !destroyed.get() && freshness.deadline != null && !freshness.blocksShow()

    // Freshness is checked first, so an ad whose show is blocked reports not ready without
    // querying the adapter.
    override val isAdapterReady: Boolean get() = !freshness.blocksShow() && rewardedAdapter.isAdReady()

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Start listening for events before triggering load,
        // in order to receive sync load event as well.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is RewardedWrapperEvent.Load || it is RewardedWrapperEvent.Error }
        }

        // Closes the start gate if the caller's job is cancelled. Disposed in `finally`
        // (normal completion, cancellation, or error) so a settled load doesn't stay registered.
        val cancellationTrap = networkRequestStartGate.closeOnCancellation(coroutineContext.job)
        try {
            dispatchAdapterOperation(rewardedAdapter.loadThreadRequirement) {
                // The adapter gets a callback that calls tryStart, so the gate learns whether the
                // network request actually began.
                rewardedAdapter.load(AdapterParamsFactory.createLoadParams { networkRequestStartGate.tryStart() })
            }

            // Whichever completes first decides the result. A completed deniedStart gives a
            // failure with its error. Otherwise the first Load event gives the live ad and the
            // first Error event gives the error.
            return select {
                networkRequestStartGate.deniedStart.onAwait { error ->
                    error.toFailure()
                }

                evtJob.onAwait { event ->
                    when (event) {
                        is RewardedWrapperEvent.Error -> event.error.toFailure()
                        is RewardedWrapperEvent.Load -> event.ad.toSuccess()
                        else -> error("Unexpected rewarded load event: $event")
                    }
                }
            }
        } finally {
            // The trap is removed whatever the outcome, so it does not outlive this load.
            cancellationTrap.dispose()
            // The gate is closed after every load attempt, whether it succeeded, failed or was
            // cancelled.
            networkRequestStartGate.close()
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // These are stored before the expiry check, so the failure snapshot and later adapter
        // callbacks report this show's placement and data.
        this.placement = placement
        this.customData = customData

        // TTL guard — a rewarded ad past its deadline must not show.
        val expiredError = freshness.rejectShowIfExpired()
        // An expired ad goes through the same error path as adapter errors and never reaches the
        // adapter's show.
        if (expiredError != null) return reportShowFailure(expiredError)

        dispatchAdapterOperation(rewardedAdapter.showThreadRequirement) {
            rewardedAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun destroy() {
        // getAndSet makes the cleanup run only on the first call; repeated calls return
        // immediately.
        val previouslyDestroyed = destroyed.getAndSet(true)

        if (previouslyDestroyed) {
            return
        }

        networkRequestStartGate.close()
        // Cancelling the scope also cancels the event collector of any load still in progress.
        scope.cancel()

        // CloudXAdapter objects are released from the main thread.
        rewardedAdapter.destroyOnMain()
    }

    // This only forwards the reason to the lifecycle tracker and does not itself destroy the
    // wrapper.
    override fun trackDestroyed(reason: String) = adLifecycleTracker.trackDestroyed(reason)
}
