/*
 * Adapter callbacks feed two channels: the one-shot loadResult that load waits on, and the event
 * flow the banner manager collects. load hands the adapter the gate's tryStart, then returns
 * whichever comes first, the adapter's own load outcome or the gate's refusal. The loaded view is
 * held until attachToAdViewContainer adds it on the main thread. destroy closes the gate and marks
 * the wrapper destroyed, so every later callback except an error is dropped, then removes the view
 * and destroys the adapter on the main thread.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.CXAd
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.selects.select

/**
 * Wraps one bid's [CloudXAdViewAdapter]: loads it (the network request goes out only through
 * [networkRequestStartGate]), shows its view in the container, and turns its callbacks into tracked
 * [AdViewWrapperEvent]s for [cloudXAd]. An expanded ad suspends refresh until it collapses.
 */
internal class AdViewAdapterWrapper(
    private val cloudXAd: CloudXAd,
    private val customData: String,
    private val adLifecycleTracker: AdLifecycleTracker,
    bidPayload: String,
    private var adViewContainer: CXAdViewContainer,
    isCloudXAdm: Boolean,
    isBannerMarkup: Boolean,
    private val networkRequestStartGate: NetworkRequestStartGate,
    adapterFactory: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
    effectiveTtl: Duration,
    bidReceivedAtElapsedRealtime: Long,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : AdViewWrapper {
    private val logger = CXLogger.forAdUnit(tag = "AdViewAdapterWrapper", adUnitId = cloudXAd.adUnitId)
    private val placement: String? = (cloudXAd as? CXAd)?.placement
    /**
     * destroy's getAndSet lets the teardown run only once, and the adapter callbacks check it
     * before acting.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Completes only once: the first of onAdLoaded or onAdError wins, and a later complete returns
     * false.
     */
    private val loadResult = CompletableDeferred<CXResult<CloudXAd>>()
    /**
     * Set by onAdLoaded and read by attachToAdViewContainer; cleared on the main thread by
     * destroy.
     */
    private var loadedView: View? = null
    /**
     * Non-null once the view has been added, which keeps attach to one add and tells destroy what
     * to remove.
     */
    private var attachedView: View? = null
    private var refreshSuspensionListener: ((Boolean) -> Unit)? = null

    /**
     * Always false here; this wrapper reports suspension only through the listener, on expand and
     * collapse.
     */
    override val suspendsRefreshWhileDisplayed: Boolean get() = false

    /**
     * tryEmit never suspends: with 64 extra slots a slow collector can fall that far behind before
     * further events are dropped, and with no collector an event is not kept.
     */
    private val _event = MutableSharedFlow<AdViewWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<AdViewWrapperEvent> = _event

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression
    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * Stays 0 until onAdLoaded stamps it with the provider's uptime.
     */
    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set

    // Created after every property above, so an adapter calling back from its constructor finds them set.
    private val adapter = adapterFactory(object : CloudXAdViewAdapterListener {
        override fun onAdLoaded(view: View, extraInfo: Bundle?) {
            if (destroyed.get()) return
            loadedView = view
            loadedAtUptimeMs = timeProvider.uptimeMillis()
            // Only the callback that completes loadResult emits Load. A repeated onAdLoaded, or
            // one after an error, still replaces the view and the timestamp but emits nothing.
            if (loadResult.complete(cloudXAd.toSuccess())) _event.tryEmit(AdViewWrapperEvent.Load(cloudXAd))
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // Errors are tracked and recorded even after destroy, unlike the other callbacks.
            adLifecycleTracker.trackError(error)
            _lastErrorEvent.value = error
            // An error after the load is the shown ad's.
            if (!loadResult.complete(error.toFailure())) _event.tryEmit(AdViewWrapperEvent.Error(cloudXAd, error))
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            if (destroyed.get()) return
            adLifecycleTracker.trackImpression(placement, customData, extraInfo)
            _event.tryEmit(AdViewWrapperEvent.Impression(cloudXAd))
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            if (destroyed.get()) return
            adLifecycleTracker.trackClick(placement, customData, extraInfo)
            _event.tryEmit(AdViewWrapperEvent.Click(cloudXAd))
        }

        override fun onAdExpanded(extraInfo: Bundle?) {
            if (destroyed.get()) return
            // true suspends the manager's refresh, and the later collapse passes false to lift it.
            refreshSuspensionListener?.invoke(true)
            _event.tryEmit(AdViewWrapperEvent.Expanded(cloudXAd))
        }

        override fun onAdCollapsed(extraInfo: Bundle?) {
            if (destroyed.get()) return
            refreshSuspensionListener?.invoke(false)
            _event.tryEmit(AdViewWrapperEvent.Collapsed(cloudXAd))
        }
    })

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The registration is disposed in finally, so it lasts only for this call.
        val handle = networkRequestStartGate.closeOnCancellation(coroutineContext.job)
        try {
            dispatchAdapterOperation(adapter.loadThreadRequirement) {
                // The adapter gets the gate's tryStart and must ask it before it sends its network
                // request.
                adapter.load(AdapterParamsFactory.createLoadParams(networkRequestStartGate::tryStart))
            }
            // A refused network start ends the load as soon as the adapter asks for it.
            return select {
                loadResult.onAwait { it }
                // deniedStart yields the refusal error, which becomes this load's failure even if
                // the adapter never calls back.
                networkRequestStartGate.deniedStart.onAwait { it.toFailure() }
            }
        } finally {
            handle.dispose()
        }
    }

    /**
     * The new container is used by a later attach and by destroy's removal.
     */
    override fun rebindAdViewContainer(container: CXAdViewContainer) {
        adViewContainer = container
    }

    override fun attachToAdViewContainer() {
        ThreadUtils.runOnMain {
            // A second call, or one after destroy, adds nothing.
            if (destroyed.get() || attachedView != null) return@runOnMain
            // If the adapter has not loaded yet, this returns without adding anything and does not
            // try again.
            val view = loadedView ?: return@runOnMain
            attachedView = view
            adViewContainer.onAdd(view)
        }
    }

    // The adapter reports its own impression once its view is shown.
    override fun onVisibleInAdViewContainer() = Unit

    override fun isDestroyed(): Boolean = destroyed.get()

    override fun trackDestroyed(reason: String) = adLifecycleTracker.trackDestroyed(reason)

    override fun setRefreshSuspensionListener(listener: ((suspended: Boolean) -> Unit)?) {
        refreshSuspensionListener = listener
    }

    override fun destroy() {
        if (destroyed.getAndSet(true)) return
        // Once closed, the gate refuses an adapter that has not yet started its request.
        networkRequestStartGate.close()
        refreshSuspensionListener = null
        // View removal and adapter.destroy run on the main thread, like attach.
        ThreadUtils.runOnMain {
            attachedView?.let(adViewContainer::onRemove)
            attachedView = null
            loadedView = null
            // An adapter that throws in destroy is logged rather than rethrown, so the view is
            // still cleared.
            try {
                adapter.destroy()
            } catch (e: Exception) {
                logger.e("Adapter destroy failed", e)
            }
        }
    }
}
