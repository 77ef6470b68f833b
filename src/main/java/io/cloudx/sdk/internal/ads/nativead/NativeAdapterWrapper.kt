/*
 * Drives one native adapter through load, render and destroy for a single bid. load() dispatches
 * the adapter's load on the thread the adapter asks for, then suspends on a deferred that the
 * adapter's first onAdLoaded or onAdError callback completes. Impression and click callbacks are
 * tracked through the lifecycle tracker and then offered on the event flow, unless destroy() has
 * run. The destroyed flag is shared by those callbacks, render() and destroy(), so after destroy
 * the wrapper stops tracking and rendering.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.adapter.CloudXNativeAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.destroyOnMain
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Wraps one bid's [CloudXNativeAdapter]: loads it, renders it, and turns its impression and clicks
 * into tracked [NativeWrapperEvent]s for the [ad].
 */
internal class NativeAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    override val deadline: BidDeadline,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    createNativeAdapter: (CloudXNativeAdapterListener) -> CloudXNativeAdapter,
) : NativeWrapper {
    private val destroyed = AtomicBoolean(false)
    /**
     * Completes only once, so a later onAdLoaded or onAdError cannot change the result, and a
     * second load() returns the first outcome.
     */
    private val loadResult = CompletableDeferred<CXResult<CloudXAd>>()
    /**
     * There is no replay: tryEmit drops an event when no one collects or when 64 events wait
     * unread, though the tracker has already recorded it.
     */
    private val _event = MutableSharedFlow<NativeWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<NativeWrapperEvent> get() = _event

    /**
     * Written on the adapter's callback thread and read elsewhere; it stays 0 until the ad loads.
     */
    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set

    override val currentAdSnapshot: CloudXAd get() = ad
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    // Created after every property above, so an adapter calling back from its constructor finds them set.
    private val nativeAdapter = createNativeAdapter(object : CloudXNativeAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) {
            loadedAtUptimeMs = timeProvider.uptimeMillis()
            loadResult.complete(ad.toSuccess())
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            // Impressions and clicks after destroy are neither tracked nor emitted.
            if (destroyed.get()) return
            adLifecycleTracker.trackImpression(placement = null, customData = null, adapterExtraInfo = extraInfo)
            _event.tryEmit(NativeWrapperEvent.Impression(ad))
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            if (destroyed.get()) return
            adLifecycleTracker.trackClick(placement = null, customData = null, adapterExtraInfo = extraInfo)
            _event.tryEmit(NativeWrapperEvent.Click(ad))
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            adLifecycleTracker.trackError(error)
            loadResult.complete(error.toFailure())
        }
    })

    override val loadedNativeAd: CloudXNativeAd? get() = nativeAdapter.nativeAd

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        dispatchAdapterOperation(nativeAdapter.loadThreadRequirement) { nativeAdapter.load() }
        // There is no timeout here: this suspends until the adapter calls back or the caller
        // cancels.
        return loadResult.await()
    }

    override fun render(view: CloudXNativeAdView) {
        if (destroyed.get()) return
        nativeAdapter.render(view)
        // Records on the view the adapter's ad, which is null when the adapter holds none.
        view.renderedNativeAd = loadedNativeAd
    }

    override fun destroy() {
        // getAndSet makes a second destroy a no-op, so the adapter is destroyed once.
        if (destroyed.getAndSet(true)) return
        nativeAdapter.destroyOnMain()
    }
}
