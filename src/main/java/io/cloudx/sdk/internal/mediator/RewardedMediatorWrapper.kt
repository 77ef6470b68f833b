/*
 * Adapts a CloudXRewardedMediator to the SDK's RewardedWrapper contract. load installs a new
 * listener on the mediator and suspends in runMediatorLoad until that listener reports the first
 * load outcome. show saves placement and customData so that later callbacks report them, then runs
 * runMediatorShow. Mediator callbacks become RewardedWrapperEvents on a shared flow and are also
 * reported to adLifecycleTracker. The destroyed flag is shared by readiness, load, show and the
 * callbacks that cache or publish the loaded ad.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXRewardedMediator
import io.cloudx.sdk.mediator.CloudXRewardedMediatorListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class RewardedMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXRewardedMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker
) : RewardedWrapper {
    private val logger = CXLogger.forAdUnit("RewardedMediatorWrapper", cloudXAdUnitId)
    /**
     * Set through destroyMediatorOnce in destroy; once true, onAdLoaded and onAdInfoChanged return
     * early and currentAd stops replacing the cached ad.
     */
    private val destroyed = AtomicBoolean(false)
    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null
    @Volatile
    private var loadedAd: CloudXAd? = null
    /**
     * Set by show before the mediator is asked to show, and read by callbacks when they build
     * lifecycle data; callbacks that arrive before any show see null.
     */
    private var placement: String? = null
    private var customData: String? = null

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * With subscribers present, the extra buffer lets tryEmit succeed until 64 events are waiting
     * for slow collectors.
     */
    private val _event = MutableSharedFlow<RewardedWrapperEvent>(extraBufferCapacity = 64)
    /**
     * Holds the latest error from a failed load, a failed show or onAdDisplayFailed; nothing here
     * resets it to null.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<RewardedWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    /**
     * Does not suspend, so listener callbacks can call it; when the buffer is full the event is
     * dropped and only logged.
     */
    private fun emitEvent(event: RewardedWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    /**
     * Each load gets its own listener with its own settled flag, so only the first of onAdLoaded
     * or onAdLoadFailed completes that load.
     */
    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit
    ): CloudXRewardedMediatorListener =
        object : CloudXRewardedMediatorListener {
            private val settled = AtomicBoolean(false)
            @Volatile
            private var loaded = false

            override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // Claims the outcome before checking destroyed, so a destroyed wrapper neither
                // records nor emits the ad.
                if (!settled.compareAndSet(false, true)) return
                if (destroyed.get()) return

                // A blank mediationAuctionId is passed as null, so "  " and a missing key are
                // treated the same.
                adLifecycleTracker.registerLoadedAd(
                    adInfo,
                    extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() }
                )
                val ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
                loadedData = adInfo.toLifecycleData(placement = placement, customData = customData)
                loadedAd = ad
                loaded = true
                emitEvent(RewardedWrapperEvent.Load(ad))
                onSuccess(ad)
            }

            override fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // Ignores updates from a listener that a later load replaced or that destroy
                // cleared.
                if (destroyed.get() || mediator.listener !== this || !loaded) return
                loadedData = adInfo.toLifecycleData(placement = placement, customData = customData)
                loadedAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
                adLifecycleTracker.updateLoadedAd(
                    adInfo,
                    extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() }
                )
            }

            override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
                if (!settled.compareAndSet(false, true)) return
                onFailure(error)
            }

            // Reports the reward with the placement and customData saved by the latest show.
            override fun onUserRewarded(adInfo: CloudXMediatorAdInfo, reward: CloudXReward, extras: Bundle) {
                adLifecycleTracker.trackReward(
                    reward,
                    adInfo.toLifecycleData(placement = placement, customData = customData)
                )
                emitEvent(RewardedWrapperEvent.Reward(currentAd(adInfo), reward))
            }

            override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(RewardedWrapperEvent.Show(currentAd(adInfo)))
            }

            override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
                // Display failures update lastErrorEvent and emit an Error carrying a fresh ad,
                // without touching the cached loadedAd.
                recordError(error)
                adLifecycleTracker.trackDisplayError(
                    error,
                    adInfo.toLifecycleData(placement = placement, customData = customData)
                )
                emitEvent(
                    RewardedWrapperEvent.Error(
                        adInfo.toCloudXAd(cloudXAdUnitId, mediatorName),
                        error
                    )
                )
            }

            override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackImpression(
                    adInfo.toLifecycleData(placement = placement, customData = customData)
                )
                emitEvent(RewardedWrapperEvent.Impression(currentAd(adInfo)))
            }

            override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackClick(
                    adInfo.toLifecycleData(placement = placement, customData = customData)
                )
                emitEvent(RewardedWrapperEvent.Click(currentAd(adInfo)))
            }

            override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(RewardedWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))
            }

            override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(RewardedWrapperEvent.RevenuePaid(currentAd(adInfo)))
            }

            // Updates the cached ad only while this listener is still the active, loaded one.
            private fun currentAd(adInfo: CloudXMediatorAdInfo): CloudXAd {
                val ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
                if (!destroyed.get() && mediator.listener === this && loaded) {
                    loadedAd = ad
                }
                return ad
            }
        }

    /**
     * Readiness comes from readMediatorReadiness, which is given the destroyed check and the
     * mediator's own isAdReady.
     */
    override val isAdapterReady: Boolean get() =
        readMediatorReadiness(logger, { destroyed.get() }, mediator::isAdReady)

    /**
     * Reflects only whether the wrapper is destroyed, not whether an ad has loaded.
     */
    override val isLatchedReady: Boolean get() = !destroyed.get()

    /**
     * Throws IllegalStateException until onAdLoaded has published an ad.
     */
    override val currentAdSnapshot: CloudXAd get() =
        checkNotNull(loadedAd) { "Mediator ad has not loaded" }

    /**
     * The listener is assigned before mediator.load, so callbacks fired during the load reach it.
     * A floor of 0.5 becomes CloudXMediatorFloor(0.5), and a null floor stays null. The Load event
     * is emitted by the listener itself.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        val result = runMediatorLoad(
            destroyed = { destroyed.get() },
            loadThreadRequirement = { mediator.loadThreadRequirement },
            startLoad = { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                mediator.load(
                    MediatorParamsFactory.createLoadParams(
                        params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor)
                    )
                )
            }
        )
        // Only failures are recorded here; success was already emitted by onAdLoaded.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }
        return result
    }

    override suspend fun show(
        activity: Activity,
        placement: String?,
        customData: String?
    ) {
        // Saved before showing so that callbacks fired during the show report this placement.
        this.placement = placement
        this.customData = customData
        val result = runMediatorShow(
            destroyed = { destroyed.get() },
            showThreadRequirement = { mediator.showThreadRequirement },
            startShow = {
                mediator.show(
                    MediatorParamsFactory.createShowParams(activity, placement, customData)
                )
            }
        )
        // Without loaded data, tracking falls back to lifecycle data holding only placement and
        // customData. The event falls back to UnloadedErrorCloudXAd when no ad has loaded.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackDisplayError(
                result.error,
                loadedData?.copy(placement = placement, customData = customData)
                    ?: MediatorAdLifecycleData(placement, customData, null, null, null, null)
            )
            emitEvent(
                RewardedWrapperEvent.Error(
                    loadedAd?.withPlacement(placement) ?: UnloadedErrorCloudXAd(
                        format = CloudXAdFormat.REWARDED,
                        cloudXAdUnitId = cloudXAdUnitId,
                        placement = placement,
                        mediatorName = mediatorName
                    ),
                    result.error
                )
            )
        }
    }

    /**
     * releaseSelection runs on every call, including repeated calls after the mediator has been
     * destroyed.
     */
    override fun destroy() {
        destroyMediatorOnce(
            destroyed = destroyed,
            logger = logger,
            clearListener = { mediator.listener = null },
            destroyMediator = mediator::destroy
        )
        adLifecycleTracker.releaseSelection()
    }

    /**
     * Passes null lifecycle data when no ad ever loaded; otherwise it passes the loaded data with
     * the latest placement and customData.
     */
    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(
            reason,
            loadedData?.copy(placement = placement, customData = customData)
        )
    }
}
