/*
 * Wraps a CloudXAdViewMediator banner as an AdViewWrapper. load installs a fresh listener on the
 * mediator and asks it to load through runMediatorLoad. The listener's callbacks feed the
 * lifecycle tracker and the event flow, and the first terminal callback settles the load. A
 * successful load keeps the returned view, which attachToAdViewContainer later adds to the
 * container; the expected order is load, then attach, then destroy. destroy flips the shared
 * destroyed flag, so callbacks arriving afterwards record nothing, then detaches the view and
 * tears the mediator down.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.banner.AdViewWrapper
import io.cloudx.sdk.internal.ads.banner.AdViewWrapperEvent
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.mediator.CloudXAdViewMediator
import io.cloudx.sdk.mediator.CloudXAdViewMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class AdViewMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXAdViewMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
    private var container: CXAdViewContainer,
    private val placement: String?,
    private val customData: String?,
    private val timeProvider: TimeProviderService = TimeProviderService()
) : AdViewWrapper {

    private val logger = CXLogger.forAdUnit("AdViewMediatorWrapper", cloudXAdUnitId)
    /**
     * Set once by destroy; load, attach and onAdLoaded all check it before doing work.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Passed to every destroyMediatorOnce call, so the catch path and the normal path share one
     * record of mediator teardown.
     */
    private val mediatorDestroyed = AtomicBoolean(false)

    override val suspendsRefreshWhileDisplayed: Boolean get() = false

    /**
     * Late collectors receive the last four events; tryEmit reports failure only when the replay
     * and extra buffers are both full.
     */
    private val _event =
        MutableSharedFlow<AdViewWrapperEvent>(replay = 4, extraBufferCapacity = 64)
    override val event: SharedFlow<AdViewWrapperEvent> = _event

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override val didFireImpression: Boolean get() = _didFireImpression
    /**
     * Written from the mediator's impression callback, possibly on another thread, hence volatile.
     */
    @Volatile private var _didFireImpression = false
    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set
    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null
    @Volatile
    private var loadedView: View? = null
    /**
     * Read and written only inside the ThreadUtils.runOnMain blocks of attach and destroy, so it
     * carries no volatile marker.
     */
    private var attachedView: View? = null

    /**
     * attach and destroy read container when they run, so after a rebind a view attached through
     * the old container is removed through the new one.
     */
    override fun rebindAdViewContainer(container: CXAdViewContainer) {
        this.container = container
    }

    private fun emitEvent(event: AdViewWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event.javaClass.simpleName}")
        }
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    /**
     * Adds the placement to the converted ad so every emitted event carries it.
     */
    private fun CloudXMediatorAdInfo.toAd(): CloudXAd = toCloudXAd(cloudXAdUnitId, mediatorName)
        .withPlacement(placement)

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ) = object : CloudXAdViewMediatorListener {
        // Gate both terminal load callbacks so whichever fires first settles the load
        // and any later terminal callback is dropped silently.
        private val settled = AtomicBoolean(false)

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement, customData))
            emitEvent(AdViewWrapperEvent.Click(adInfo.toAd()))
        }

        override fun onAdCollapsed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AdViewWrapperEvent.Collapsed(adInfo.toAd()))
        }

        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
            recordError(error)
            adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement, customData))
            emitEvent(AdViewWrapperEvent.Error(adInfo.toAd(), error))
        }

        override fun onAdExpanded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AdViewWrapperEvent.Expanded(adInfo.toAd()))
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            _didFireImpression = true
            adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement, customData))
            emitEvent(AdViewWrapperEvent.Impression(adInfo.toAd()))
        }

        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            if (settled.compareAndSet(false, true)) {
                onFailure(error)
            }
        }

        override fun onAdLoaded(
            view: View,
            adInfo: CloudXMediatorAdInfo,
            extras: Bundle,
        ) {
            // If the wrapper is already destroyed, the load is still marked settled, but nothing
            // is stored and onSuccess is not called.
            if (settled.compareAndSet(false, true) && !destroyed.get()) {
                // A blank auction id is passed as null, for example "" or "  " becomes null.
                adLifecycleTracker.registerLoadedAd(adInfo, extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() })
                loadedView = view
                loadedData = adInfo.toLifecycleData(placement, customData)
                loadedAtUptimeMs = timeProvider.uptimeMillis()
                val cloudXAd = adInfo.toAd()
                emitEvent(AdViewWrapperEvent.Load(cloudXAd))
                onSuccess(cloudXAd)
            }
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AdViewWrapperEvent.RevenuePaid(adInfo.toAd()))
        }
    }

    /**
     * Every call replaces the mediator's listener, so callbacks from an earlier load go through a
     * new listener with its own settled flag.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        return runMediatorLoad(
            destroyed::get,
            { mediator.loadThreadRequirement },
            { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                mediator.load(
                    MediatorParamsFactory.createAdViewLoadParams(
                        params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor),
                        placement,
                        customData,
                    )
                )
            },
        ).also { result ->
            if (result is CXResult.Failure) {
                // Failures record the error and notify the tracker; successes are handled inside
                // onAdLoaded.
                recordError(result.error)
                adLifecycleTracker.trackLoadError(result.error)
            }
        }
    }

    override fun attachToAdViewContainer() {
        ThreadUtils.runOnMain {
            // Attaching twice is a no-op, and nothing happens if no view has loaded yet.
            if (destroyed.get() || attachedView != null) return@runOnMain
            val viewToAttach = loadedView ?: return@runOnMain
            attachedView = viewToAttach
            container.onAdd(viewToAttach)
        }
    }

    /**
     * Left empty because impressions come only from onAdImpression.
     */
    override fun onVisibleInAdViewContainer() {
        // Impression is fired by the mediator's listener via CloudXAdViewMediatorListener.onAdImpression
    }

    override fun destroy() {
        // getAndSet makes a second destroy return at once.
        if (destroyed.getAndSet(true)) return
        // Runs on the calling thread before the main-thread teardown is posted.
        adLifecycleTracker.releaseSelection()
        ThreadUtils.runOnMain {
            // Clearing both view references first means a later attach, if it runs, finds nothing
            // to add.
            val viewToDetach = attachedView
            attachedView = null
            loadedView = null
            if (viewToDetach != null) {
                try {
                    container.onRemove(viewToDetach)
                } catch (e: Throwable) {
                    // If removing the view throws, the mediator is still torn down before the
                    // exception is rethrown.
                    destroyMediatorOnce(
                        mediatorDestroyed,
                        logger,
                        { mediator.listener = null },
                        mediator::destroy,
                    )
                    throw e
                }
            }

            destroyMediatorOnce(
                mediatorDestroyed,
                logger,
                { mediator.listener = null },
                mediator::destroy,
            )
        }
    }

    override fun isDestroyed(): Boolean = destroyed.get()

    override fun trackDestroyed(reason: String) {
        // loadedData is null when no load succeeded.
        adLifecycleTracker.trackDestroyed(reason, loadedData)
    }

    /**
     * Refresh suspension does not apply to this wrapper, so the listener is ignored.
     */
    override fun setRefreshSuspensionListener(listener: ((suspended: Boolean) -> Unit)?) = Unit
}
