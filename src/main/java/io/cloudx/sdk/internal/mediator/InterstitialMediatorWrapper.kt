/*
 * Adapts a third-party interstitial mediator to the SDK's InterstitialWrapper contract, turning
 * its listener callbacks into wrapper events, lifecycle tracking calls and a cached ad snapshot.
 * load installs a fresh listener on the mediator and waits until that listener reports success or
 * failure. show later drives the mediator, and display callbacks then reach subscribers through
 * the shared event flow. A single destroyed flag is shared by the callbacks, loading, showing and
 * readiness checks, so once destroy runs, no ad is stored and the adapter no longer counts as
 * ready. placement and customData are recorded by show and read by every later callback.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class InterstitialMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXInterstitialMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : InterstitialWrapper {
    private val logger = CXLogger.forAdUnit("InterstitialMediatorWrapper", cloudXAdUnitId)
    /**
     * Set once by destroy and never cleared; callbacks, readiness and the latched-ready flag all
     * check it.
     */
    private val destroyed = AtomicBoolean(false)
    override var adQualityRevoker: ((String) -> Unit)? = null
    override var adQualityRequest: CloudXAdQualityRequest? = null

    /**
     * The flow has no replay, so tryEmit never suspends. With subscribers present it returns false
     * only after 64 buffered events are still waiting for a slow collector.
     */
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<InterstitialWrapperEvent> = _event

    /**
     * Keeps only the most recent load or display error; later errors overwrite earlier ones.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Written from mediator callbacks and read by callers on other threads, hence volatile.
     */
    @Volatile
    private var loadedAd: CloudXAd? = null

    /**
     * Filled in by show, so any callback that runs before the first show sees null here.
     */
    private var customData: String? = null

    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null

    private var placement: String? = null

    private fun emitEvent(event: InterstitialWrapperEvent) {
        if (!_event.tryEmit(event)) {
            // An event that cannot be buffered is logged and dropped rather than retried.
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    /**
     * Builds one listener per load. Its settled flag guarantees that at most one of onSuccess or
     * onFailure fires, whichever callback comes first.
     */
    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ): CloudXInterstitialMediatorListener {
        return object : CloudXInterstitialMediatorListener {
            private val settled = AtomicBoolean(false)

            @Volatile
            private var loaded = false

            override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // The load claims the settlement even when the wrapper is already destroyed, so a
                // late load stores nothing and never calls onSuccess.
                if (!settled.compareAndSet(false, true) || destroyed.get()) return
                adLifecycleTracker.registerLoadedAd(
                    adInfo = adInfo,
                    mediationAuctionId = extras.getString("mediationAuctionId")
                        ?.takeIf { it.isNotBlank() },
                )
                val ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
                // Stored before loaded is set, so the refresh checks below only ever see a
                // listener whose data is already in place.
                loadedData = adInfo.toLifecycleData(this@InterstitialMediatorWrapper.placement, customData)
                loadedAd = ad
                loaded = true
                emitEvent(InterstitialWrapperEvent.Load(ad))
                onSuccess(ad)
            }

            override fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // Ignored unless this listener is the mediator's current one and has already
                // loaded, so updates from a listener replaced by a later load change nothing.
                if (destroyed.get() || mediator.listener !== this || !loaded) return
                loadedData = adInfo.toLifecycleData(this@InterstitialMediatorWrapper.placement, customData)
                loadedAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
                adLifecycleTracker.updateLoadedAd(
                    adInfo = adInfo,
                    mediationAuctionId = extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() },
                )
            }

            override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
                if (!settled.compareAndSet(false, true)) return
                onFailure(error)
            }

            override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // The impression is tracked using whatever placement and customData the most
                // recent show stored.
                adLifecycleTracker.trackImpression(adInfo.toLifecycleData(this@InterstitialMediatorWrapper.placement, customData))
                emitEvent(
                    InterstitialWrapperEvent.Impression(
                        refreshed(adInfo),
                    ),
                )
            }

            override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackClick(adInfo.toLifecycleData(this@InterstitialMediatorWrapper.placement, customData))
                emitEvent(
                    InterstitialWrapperEvent.Click(
                        refreshed(adInfo),
                    ),
                )
            }

            override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(
                    InterstitialWrapperEvent.Show(
                        refreshed(adInfo),
                    ),
                )
            }

            override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // Hide reports a fresh snapshot but, unlike refreshed, never replaces the cached
                // ad.
                emitEvent(InterstitialWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))
            }

            override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
                // A display failure both updates lastErrorEvent and emits an Error event for
                // subscribers.
                recordError(error)
                adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(this@InterstitialMediatorWrapper.placement, customData))
                emitEvent(InterstitialWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName), error))
            }

            override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(
                    InterstitialWrapperEvent.RevenuePaid(
                        refreshed(adInfo),
                    ),
                )
            }

            // Builds a fresh ad snapshot and stores it only while this listener is still the active, loaded one.
            private fun refreshed(adInfo: CloudXMediatorAdInfo): CloudXAd {
                val snapshot = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
                // Identity comparison with mediator.listener stops a stale listener from
                // overwriting the snapshot of a newer load.
                if (!destroyed.get() && mediator.listener === this && loaded) {
                    loadedAd = snapshot
                }
                return snapshot
            }
        }
    }

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The destroyed check and the thread requirement are passed as lambdas, so they are read
        // at the time of the call rather than when this line builds them.
        val result = runMediatorLoad(
            destroyed::get,
            { mediator.loadThreadRequirement },
            { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                mediator.load(
                    MediatorParamsFactory.createLoadParams(
                        floor = params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor),
                    ),
                )
            },
        )
        // Only failures are recorded here, because success was already emitted and tracked by
        // onAdLoaded.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }
        return result
    }

    override fun destroy() {
        // The tracker's selection is released on every call, even though the flag, listener
        // clearing and mediator::destroy go through destroyMediatorOnce.
        destroyMediatorOnce(destroyed, logger, { mediator.listener = null }, mediator::destroy)
        adLifecycleTracker.releaseSelection()
    }

    override val currentAdSnapshot: CloudXAd get() =
        loadedAd ?: error("Mediator ad has not loaded")

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before showing so that callbacks raised during show carry this placement and
        // customData.
        this.placement = placement
        this.customData = customData
        val result = runMediatorShow(
            destroyed::get,
            { mediator.showThreadRequirement },
            { mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData)) },
        )
        if (result is CXResult.Failure) {
            recordError(result.error)
            // Without loaded data, only placement and customData are filled in; the other four
            // fields are null.
            adLifecycleTracker.trackDisplayError(
                result.error,
                loadedData?.copy(placement, customData)
                    ?: MediatorAdLifecycleData(placement, customData, null, null, null, null),
            )
            // Falls back to an unloaded-error ad, so subscribers always get an ad object with the
            // error.
            val ad = loadedAd?.withPlacement(placement)
                ?: UnloadedErrorCloudXAd(
                    CloudXAdFormat.INTERSTITIAL,
                    cloudXAdUnitId,
                    placement,
                    mediatorName = mediatorName,
                )
            emitEvent(InterstitialWrapperEvent.Error(ad, result.error))
        }
    }

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override val isAdapterReady: Boolean
        get() = readMediatorReadiness(logger, destroyed::get, mediator::isAdReady)

    override val isLatchedReady: Boolean
        get() = !destroyed.get()

    override fun trackDestroyed(reason: String) {
        // Passes null lifecycle data when nothing has loaded yet.
        adLifecycleTracker.trackDestroyed(reason, loadedData?.copy(placement, customData))
    }
}
