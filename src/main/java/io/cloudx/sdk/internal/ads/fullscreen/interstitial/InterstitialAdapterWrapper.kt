/*
 * Adapts a network interstitial adapter to the SDK's interstitial wrapper contract by turning
 * adapter callbacks into events on a shared flow and passing impressions, clicks and errors to the
 * lifecycle tracker. load() subscribes to that flow before asking the adapter to load. It then
 * resolves on whichever comes first: the first Load or Error event, or a denied network start
 * reported by the gate. show() records placement and custom data, rejects the ad if freshness says
 * it has expired, and otherwise hands off to the adapter on its required thread. destroy() runs at
 * most once: it closes the gate, cancels the main scope and destroys the adapter on the main
 * thread.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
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
import kotlin.coroutines.coroutineContext

internal class InterstitialAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    private val freshness: FullscreenAdFreshness = FullscreenAdFreshness(),
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    createInterstitialAdapter: (CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter,
) : InterstitialWrapper {
    override val isTransferable: Boolean get() = transferable
    /**
     * Unlike isAdapterReady, this never asks the adapter. It holds only while the wrapper is not
     * destroyed, freshness has a deadline and freshness does not block showing.
     */
    override val isLatchedReady: Boolean
        get() = !destroyed.get() && freshness.deadline != null && !freshness.blocksShow()
    override val viewContext: Context? get() = null

    private val scope = ThreadUtils.createMainScope("InterstitialAdapterWrapper")
    private val logger: CloudXLogger = CXLogger.forAdUnit(tag = "InterstitialAdapterWrapper", adUnitId = ad.adUnitId)
    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    /**
     * Set by show() before the adapter is asked to show, so later impression and click callbacks
     * and currentAd() carry the values from the latest show call.
     */
    private var placement: String? = null
    private var customData: String? = null

    /// Records the last onAdLoaded extras for this instance.
    /// Merged into click and impression tracking.
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * With no replay, an event emitted while nobody collects is lost, which is why load()
     * subscribes first. The 64-slot buffer lets tryEmit succeed without suspending while a slow
     * collector falls behind.
     */
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    /// Latest error emitted for this wrapper.
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val event: SharedFlow<InterstitialWrapperEvent> get() = _event
    override val lastErrorEvent: StateFlow<CloudXError?> get() = _lastErrorEvent

    override val didStartNetworkRequest: Boolean get() = networkRequestStartGate.didStart

    /**
     * The listener is handed to the adapter at construction, and its callbacks read this wrapper's
     * fields.
     */
    private val interstitialAdapter = createInterstitialAdapter(createAdapterListener())

    private val destroyed = AtomicBoolean(false)
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression
    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override val currentAdSnapshot: CloudXAd get() = currentAd()
    override val deadline: BidDeadline? get() = freshness.deadline
    /**
     * Both conditions must hold: freshness must not block showing, and the adapter itself must
     * report a loaded ad.
     */
    override val isAdapterReady: Boolean get() = !freshness.blocksShow() && interstitialAdapter.isAdReady()
    override val isDestroyed: Boolean get() = destroyed.get()
    override fun setBidDeadlineEnforcement(enforced: () -> Boolean) {
        freshness.setEnforcement(enforced)
    }
    private fun createAdapterListener() = object : CloudXInterstitialAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) {
            // Freshness is marked and the extras are copied before Load is emitted, so a load()
            // resumed by that event already sees the loaded state and the saved extras.
            freshness.markLoaded()
            loadExtraInfo = copyExtraInfo(extraInfo)
            emitEvent(InterstitialWrapperEvent.Load(ad = currentAd()))
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            if (destroyed.get()) return
            val merged = effectiveExtraInfo(extraInfo)
            adLifecycleTracker.trackImpression(
                placement = placement,
                customData = customData,
                adapterExtraInfo = merged,
            )
            // Revenue is taken from the merged extras before currentAd() is built, so the
            // Impression and RevenuePaid events both carry the same realized revenue.
            realizedRevenue = merged.toRealizedRevenue()
            val adWithRevenue = currentAd()
            emitEvent(InterstitialWrapperEvent.Impression(ad = adWithRevenue))
            emitEvent(InterstitialWrapperEvent.RevenuePaid(ad = adWithRevenue))
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            if (destroyed.get()) return
            adLifecycleTracker.trackClick(
                placement = placement,
                customData = customData,
                adapterExtraInfo = effectiveExtraInfo(extraInfo),
            )
            emitEvent(InterstitialWrapperEvent.Click(ad = currentAd()))
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            emitEvent(InterstitialWrapperEvent.Show(ad = currentAd()))
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            emitEvent(InterstitialWrapperEvent.Hide(ad = currentAd()))
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // The adapter's error is enriched with a wire error code taken from its extras, and
            // this enriched value is what gets tracked, emitted and stored.
            val enriched = error.withWireErrorCodeFrom(extraInfo)
            // The error is tracked before the Error event is emitted.
            adLifecycleTracker.trackError(enriched)
            emitEvent(InterstitialWrapperEvent.Error(ad = currentAd(), error = enriched))
            // The StateFlow is updated only after the event has been offered to shared-flow
            // collectors.
            _lastErrorEvent.value = enriched
        }
    }

    // After revenue is available, expose the latest paid ad state.
    private fun currentAd(): CloudXAd {
        // Builds a fresh CloudXAd on each call. Before show() and any impression, placement and
        // revenue are still null, so the base ad comes back with those unset.
        return ad.withPlacement(placement).withRealizedRevenue(realizedRevenue)
    }

    /**
     * Combines the extras saved from onAdLoaded with the extras passed to the current callback, so
     * click and impression tracking see both.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(base = loadExtraInfo, event = eventExtraInfo)

    private fun emitEvent(event: InterstitialWrapperEvent) {
        // With extraBufferCapacity set, tryEmit returns false only when collectors exist and all
        // 64 buffer slots are full. In that case the event is dropped and only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    /**
     * Follows the same steps as onAdError (track, emit, store last error) but without adapter
     * extras. Its only caller is the expiry check in show(), which is why the log text is fixed.
     */
    private fun reportShowFailure(error: CloudXError) {
        logger.w("show() rejected: ad expired")
        adLifecycleTracker.trackError(error)
        emitEvent(InterstitialWrapperEvent.Error(ad = currentAd(), error = error))
        _lastErrorEvent.value = error
    }

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Subscribe before loading so a synchronous Load/Error callback is not missed.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            // Only Load and Error end the wait; Show, Click and other events are skipped.
            event.first { it is InterstitialWrapperEvent.Load || it is InterstitialWrapperEvent.Error }
        }
        // Ties the gate to the calling coroutine's job; the returned handle is disposed in finally
        // once load() finishes.
        val handle = networkRequestStartGate.closeOnCancellation(coroutineContext.job)
        try {
            dispatchAdapterOperation(interstitialAdapter.loadThreadRequirement) {
                // The adapter receives the gate's tryStart, so it reports through the gate when
                // its network request starts; that is what feeds didStartNetworkRequest.
                interstitialAdapter.load(AdapterParamsFactory.createLoadParams(networkRequestStartGate::tryStart))
            }
            // Resolve on whichever comes first: a denied network start or the adapter's load result.
            return select<CXResult<CloudXAd>> {
                networkRequestStartGate.deniedStart.onAwait { error -> error.toFailure() }
                // The else branch cannot be reached while the filter above admits only Load and
                // Error.
                evtJob.onAwait { evt ->
                    when (evt) {
                        is InterstitialWrapperEvent.Error -> evt.error.toFailure()
                        is InterstitialWrapperEvent.Load -> evt.ad.toSuccess()
                        else -> error("Unexpected interstitial load event: $evt")
                    }
                }
            }
        } finally {
            handle.dispose()
            // Closing the gate after every outcome (success, failure or cancellation) means an
            // adapter calling tryStart after load() has returned is rejected.
            networkRequestStartGate.close()
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // These are stored before the expiry check, so even a rejected show reports an error ad
        // that carries the placement.
        this.placement = placement
        this.customData = customData
        // A non-null error means the ad has expired; show() then returns without calling the
        // adapter.
        val error = freshness.rejectShowIfExpired()
        if (error != null) {
            reportShowFailure(error)
            return
        }
        // The adapter declares which thread show must run on, and the dispatch helper honours that
        // requirement.
        dispatchAdapterOperation(interstitialAdapter.showThreadRequirement) {
            interstitialAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun destroy() {
        // getAndSet makes destroy idempotent: only the first call runs the teardown, and later
        // calls return at once.
        if (destroyed.getAndSet(true)) return

        // Close gate (reject late tryStart) + unblock any awaiting race in load().
        networkRequestStartGate.close()

        // Cancels any scope-launched coroutine (e.g., the pending load event wait)
        // before the explicit adapter destroy below.
        scope.cancel()

        // The adapter's destroy is routed to the main thread, whichever thread called destroy().
        interstitialAdapter.destroyOnMain()
    }
}
