/*
 * Runs a bid's app-open adapter through an interstitial wrapper, since both formats load, show and
 * report alike. The app-open adapter is wrapped as an interstitial adapter and handed to an
 * [InterstitialAdapterWrapper], which owns loading, showing, readiness, deadlines and telemetry.
 * Each interstitial event is translated one-to-one into an [AppOpenWrapperEvent] and re-emitted on
 * [event]. Every other member reads or calls through to that inner wrapper, so state lives there
 * alone. [destroy] tears down the inner wrapper and stops the event forwarding.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialAdapterWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Wraps one bid's [CloudXAppOpenAdapter]. An app-open ad loads, shows and reports as an
 * interstitial does, so an [InterstitialAdapterWrapper] runs it and its events are passed on as
 * [AppOpenWrapperEvent]s.
 */
internal class AppOpenAdapterWrapper(
    ad: CloudXAd,
    adLifecycleTracker: AdLifecycleTracker,
    bidPayload: String,
    transferable: Boolean = false,
    freshness: FullscreenAdFreshness = FullscreenAdFreshness(),
    networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    createAppOpenAdapter: (CloudXAppOpenAdapterListener) -> CloudXAppOpenAdapter,
) : AppOpenWrapper {
    private val scope = ThreadUtils.createMainScope("AppOpenAdapterWrapper")
    /**
     * tryEmit never suspends: a subscriber more than 64 events behind makes it return false and
     * drops the event. With no replay, events emitted while nobody collects [event] are not kept.
     */
    private val _event = MutableSharedFlow<AppOpenWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<AppOpenWrapperEvent> get() = _event

    /**
     * The listener given to the app-open adapter implements the app-open listener type, but its
     * fullscreen callbacks go straight to the interstitial wrapper's listener. That way the
     * adapter's load, show and hide reports drive the interstitial's own state.
     */
    private val interstitial = InterstitialAdapterWrapper(
        ad, adLifecycleTracker, bidPayload, transferable, freshness, networkRequestStartGate,
    ) { listener ->
        val adapter = createAppOpenAdapter(object : CloudXAppOpenAdapterListener, CloudXFullscreenAdapterListener by listener {})
        // Forwards thread requirements, load, show, readiness and destroy to the app-open adapter,
        // so the interstitial logic runs it unchanged.
        object : CloudXInterstitialAdapter() {
            override val loadThreadRequirement get() = adapter.loadThreadRequirement
            override val showThreadRequirement get() = adapter.showThreadRequirement
            override fun load(params: CloudXAdapterLoadParams) = adapter.load(params)
            override fun show(params: CloudXAdapterShowParams) = adapter.show(params)
            override fun isAdReady(): Boolean = adapter.isAdReady()
            override fun destroy() = adapter.destroy()
        }
    }

    init {
        // Undispatched, so collection starts before the constructor returns and no inner event
        // emitted afterwards is missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            interstitial.event.collect { e ->
                _event.tryEmit(
                    when (e) {
                        is InterstitialWrapperEvent.Load -> AppOpenWrapperEvent.Load(e.ad)
                        is InterstitialWrapperEvent.Show -> AppOpenWrapperEvent.Show(e.ad)
                        is InterstitialWrapperEvent.Click -> AppOpenWrapperEvent.Click(e.ad)
                        is InterstitialWrapperEvent.Hide -> AppOpenWrapperEvent.Hide(e.ad)
                        is InterstitialWrapperEvent.Impression -> AppOpenWrapperEvent.Impression(e.ad)
                        is InterstitialWrapperEvent.RevenuePaid -> AppOpenWrapperEvent.RevenuePaid(e.ad)
                        is InterstitialWrapperEvent.Error -> AppOpenWrapperEvent.Error(e.ad, e.error)
                    },
                )
            }
        }
    }

    override val bidPayload: String get() = interstitial.bidPayload
    override val isTransferable: Boolean get() = interstitial.isTransferable
    override val isLatchedReady: Boolean get() = interstitial.isLatchedReady
    override val isAdapterReady: Boolean get() = interstitial.isAdapterReady
    override val isDestroyed: Boolean get() = interstitial.isDestroyed
    /**
     * Delegated to the inner wrapper's property: reads and writes both land there, keeping one
     * copy of the value.
     */
    override var adQualityRequest: CloudXAdQualityRequest? by interstitial::adQualityRequest
    override var adQualityRevoker: ((String) -> Unit)? by interstitial::adQualityRevoker
    override val lastErrorEvent get() = interstitial.lastErrorEvent
    override val didStartNetworkRequest: Boolean get() = interstitial.didStartNetworkRequest
    override val didFireImpression: Boolean get() = interstitial.didFireImpression
    override val currentAdSnapshot: CloudXAd get() = interstitial.currentAdSnapshot
    override val deadline get() = interstitial.deadline

    override fun setBidDeadlineEnforcement(enforced: () -> Boolean) = interstitial.setBidDeadlineEnforcement(enforced)

    override fun trackDestroyed(reason: String) = interstitial.trackDestroyed(reason)

    override suspend fun load(params: AdWrapperLoadParams) = interstitial.load(params)

    override suspend fun show(activity: Activity, placement: String?, customData: String?) =
        interstitial.show(activity, placement, customData)

    /**
     * The inner wrapper is destroyed first; cancelling the scope then ends the collection, so no
     * later event is forwarded.
     */
    override fun destroy() {
        interstitial.destroy()
        scope.cancel()
    }
}
