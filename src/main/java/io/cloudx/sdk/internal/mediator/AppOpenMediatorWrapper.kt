/*
 * Adapts a CloudXAppOpenMediator to the SDK's AppOpenWrapper contract. load installs a fresh
 * listener on the mediator and runs the load through runMediatorLoad, which completes when the
 * listener calls onSuccess or onFailure. Listener callbacks write the loaded ad and lifecycle data
 * into the wrapper's volatile fields, report to adLifecycleTracker and emit events on the shared
 * flow. show stores placement and customData so later callbacks can tag their lifecycle data.
 * Failures on either path are stored in lastErrorEvent and tracked, and destroy uses an atomic
 * flag so callbacks after it leave the loaded state alone.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXAppOpenMediator
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class AppOpenMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXAppOpenMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : AppOpenWrapper {

    private val logger: CloudXLogger = CXLogger.forAdUnit("AppOpenMediatorWrapper", cloudXAdUnitId)

    private val destroyed = AtomicBoolean(false)
    @Volatile private var loadedAd: CloudXAd? = null
    @Volatile private var loadedData: MediatorAdLifecycleData? = null

    /**
     * tryEmit never suspends; with 64 extra slots it fails only when that buffer is full, and
     * emitEvent then logs and drops the event.
     */
    private val _event = MutableSharedFlow<AppOpenWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<AppOpenWrapperEvent> = _event

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override var adQualityRevoker: ((String) -> Unit)? = null

    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    /**
     * Throws IllegalStateException until onAdLoaded has stored an ad, so callers must only read it
     * after a successful load.
     */
    override val currentAdSnapshot: CloudXAd get() = loadedAd ?: error("Mediator ad has not loaded")

    /**
     * Both stay null until show runs, so lifecycle data built in onAdLoaded before any show
     * carries null placement and custom data.
     */
    private var placement: String? = null
    private var customData: String? = null

    override var adQualityRequest: CloudXAdQualityRequest? = null

    // Adapter interface methods

    override val isLatchedReady: Boolean get() = !destroyed.get()

    /**
     * Readiness needs both the destroyed flag and the mediator's own isAdReady, combined by
     * readMediatorReadiness.
     */
    override val isAdapterReady: Boolean get() = readMediatorReadiness(logger, destroyed::get, mediator::isAdReady)

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Each load replaces mediator.listener before calling mediator.load, so callbacks from an
        // older listener fail the identity checks in refreshed and onAdInfoChanged. A null
        // floorRevenuePerImpressionUsd gives a null floor.
        val result = runMediatorLoad(
            destroyed = destroyed::get,
            loadThreadRequirement = { mediator.loadThreadRequirement },
            startLoad = { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                mediator.load(
                    MediatorParamsFactory.createLoadParams(
                        floor = params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor),
                    )
                )
            },
        )

        // onAdLoadFailed only forwards to onFailure, so this is where a load error is stored and
        // tracked.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }

        return result
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the show starts so impression, click and display-failure callbacks during
        // it see the current placement.
        this.placement = placement
        this.customData = customData

        val result = runMediatorShow(
            destroyed = destroyed::get,
            showThreadRequirement = { mediator.showThreadRequirement },
            startShow = {
                mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData))
            },
        )

        if (result is CXResult.Failure) {
            recordError(result.error)
            // Without loaded data the tracker gets a record holding only placement and customData,
            // with the remaining four fields null.
            adLifecycleTracker.trackDisplayError(
                error = result.error,
                data = loadedData?.copy(placement = placement, customData = customData)
                    ?: MediatorAdLifecycleData(placement, customData, null, null, null, null),
            )
            // Emit an Error event with whatever loaded ad context we have. If we were called before
            // load() succeeded, currentAdSnapshot would throw — fall back to an unloaded error ad.
            emitEvent(
                AppOpenWrapperEvent.Error(
                    loadedAd?.withPlacement(placement)
                        ?: UnloadedErrorCloudXAd(
                            CloudXAdFormat.APP_OPEN,
                            cloudXAdUnitId,
                            placement,
                            mediatorName = mediatorName,
                        ),
                    result.error,
                )
            )
        }
    }

    override fun destroy() {
        // The listener is cleared before the mediator is destroyed; releaseSelection runs on every
        // call, outside the once-only guard.
        destroyMediatorOnce(destroyed, logger, { mediator.listener = null }, mediator::destroy)
        adLifecycleTracker.releaseSelection()
    }

    override fun trackDestroyed(reason: String) {
        // Passes null to the tracker when no ad has loaded; otherwise the loaded data gets the
        // placement and custom data from the last show.
        adLifecycleTracker.trackDestroyed(reason, loadedData?.copy(placement, customData))
    }

    private fun emitEvent(event: AppOpenWrapperEvent) {
        if (!_event.tryEmit(event)) logger.e("Failed to emit event: ${event::class.java.simpleName}")
    }

    private fun recordError(error: CloudXError) { _lastErrorEvent.value = error }

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ): CloudXAppOpenMediatorListener = object : CloudXAppOpenMediatorListener {
        // Only the first of onAdLoaded or onAdLoadFailed gets through, so onSuccess or onFailure
        // runs at most once per listener.
        private val settled = AtomicBoolean(false)
        @Volatile
        private var loaded = false

        // Always builds a fresh ad for the event, but only updates loadedAd while this listener is
        // current, the load has succeeded and the wrapper is not destroyed.
        private fun refreshed(adInfo: CloudXMediatorAdInfo): CloudXAd {
            val ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            if (!destroyed.get() && mediator.listener === this && loaded) {
                loadedAd = ad
            }
            return ad
        }

        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            if (!settled.compareAndSet(false, true)) return
            // settled is already set here, so after destroy this callback calls neither onSuccess
            // nor onFailure.
            if (destroyed.get()) return
            // A blank or missing mediationAuctionId extra is passed as null.
            adLifecycleTracker.registerLoadedAd(
                adInfo,
                extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() },
            )
            val loadedAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            loadedData = adInfo.toLifecycleData(placement, customData)
            this@AppOpenMediatorWrapper.loadedAd = loadedAd
            // Set after loadedAd so refreshed and onAdInfoChanged only start updating the wrapper
            // once the first load result is stored.
            loaded = true
            emitEvent(AppOpenWrapperEvent.Load(loadedAd))
            onSuccess(loadedAd)
        }

        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            if (!settled.compareAndSet(false, true)) return
            onFailure(error)
        }

        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) =
            emitEvent(AppOpenWrapperEvent.Show(refreshed(adInfo)))

        // This path covers failures the mediator reports after show started; it records, tracks
        // and emits with a freshly built ad instead of loadedAd.
        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
            recordError(error)
            adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement, customData))
            emitEvent(
                AppOpenWrapperEvent.Error(
                    adInfo.toCloudXAd(cloudXAdUnitId, mediatorName), error,
                )
            )
        }

        // Hide builds its ad from adInfo but, unlike displayed, click and impression, does not
        // refresh loadedAd.
        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) =
            emitEvent(AppOpenWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement, customData))
            emitEvent(AppOpenWrapperEvent.Click(refreshed(adInfo)))
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement, customData))
            emitEvent(AppOpenWrapperEvent.Impression(refreshed(adInfo)))
        }

        override fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // Same guards as refreshed: stale listeners, callbacks before a successful load, and
            // callbacks after destroy are ignored.
            if (destroyed.get() || mediator.listener !== this || !loaded) return
            loadedData = adInfo.toLifecycleData(placement, customData)
            loadedAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            adLifecycleTracker.updateLoadedAd(
                adInfo,
                extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() },
            )
        }

        // Revenue events also refresh loadedAd, so later snapshots carry the updated ad info.
        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) =
            emitEvent(AppOpenWrapperEvent.RevenuePaid(refreshed(adInfo)))
    }
}
