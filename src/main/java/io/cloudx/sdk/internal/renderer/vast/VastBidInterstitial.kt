/*
 * Adapts a VAST creative into a CloudX interstitial. It builds a fullscreen player engine and
 * wraps it in a FullscreenBidAdapterDelegate, which handles load, show, readiness and teardown.
 * The engine reports back through the listener built here. That listener updates the delegate's
 * terminal and loaded marks and then notifies the adapter listener.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.rendererPresentationError

/**
 * The constructor is private. create() leaves deadlineEnforced and createFullscreenAd at their
 * defaults, so the engine is a non-skippable VastFullscreenAd.
 */
internal class VastBidInterstitial private constructor(
    context: Context,
    adm: String,
    vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val listener: CloudXInterstitialAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
    ttl: Long = DEFAULT_BID_TTL.inWholeMilliseconds,
    bidReceivedAtElapsedRealtime: Long? = null,
    deadlineEnforced: () -> Boolean = { true },
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { engineListener ->
        VastFullscreenAd(
            context = context,
            adm = adm,
            vastWebView = vastWebView,
            playerConfig = playerConfig,
            skippable = false,
            omidCreativeInfo = omidCreativeInfo,
            listener = engineListener,
            rendererTelemetry = rendererTelemetry,
        )
    },
) : CloudXInterstitialAdapter() {

    // The engine is built with the listener below. The listener's callbacks read delegate, which
    // is assigned only after createFullscreenAd returns, so the engine must not fire them while it
    // is being constructed.
    private val delegate = FullscreenBidAdapterDelegate(
        tracker = rendererTelemetry,
        engine = createFullscreenAd(createFullscreenAdListener()),
        leakEvent = "fullscreen_interstitial_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
        bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
        deadlineEnforced = deadlineEnforced,
        nativeAdTelemetry = null,
    )

    private fun createFullscreenAdListener(): FullscreenAd.Listener =
        object : FullscreenAd.Listener {
            override fun onClick() {
                listener.onAdClicked()
            }

            // Playback completion produces no adapter callback and leaves the delegate's marks
            // untouched.
            override fun onComplete() {}

            // Hiding, like both error callbacks, marks the terminal as delivered and clears the
            // loaded mark before the listener is told.
            override fun onHide() {
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdHidden()
            }

            override fun onImpression() {
                listener.onAdImpression()
            }

            // A successful load is also marked as a terminal delivery, and the loaded mark is set
            // before onAdLoaded reaches the caller.
            override fun onLoad() {
                delegate.markTerminalDelivered()
                delegate.markAdLoaded()
                listener.onAdLoaded()
            }

            override fun onLoadError() {
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdError(rendererPresentationError())
            }

            override fun onShow() {
                listener.onAdDisplayed()
            }

            // This follows the same path as onLoadError, but first records a telemetry event so
            // presentation failures are counted apart from load failures.
            override fun onShowError() {
                rendererTelemetry.track("fullscreen_interstitial_present_failed")
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdError(rendererPresentationError())
            }
        }

    // The load params are ignored, because the creative and player settings were fixed at
    // construction.
    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    // A non-null result from delegate.show is converted with toCloudXError and reported through
    // onAdError. A null result sends nothing here.
    override fun show(params: CloudXAdapterShowParams) {
        delegate.show(params.activity)?.let { error ->
            listener.onAdError(error.toCloudXError())
        }
    }

    override fun isAdReady(): Boolean {
        return delegate.isAdReady()
    }

    override fun destroy() {
        delegate.destroy()
    }

    /** How the renderer factory builds the interstitial for a CloudX VAST bid, in its own player; on the main thread. */
    companion object {
        /**
         * ttlMs and bidReceivedAtElapsedRealtime are passed to the delegate as its ttl and receipt
         * time. Each call creates a new VastWebView and TimeProviderService.
         */
        fun create(
            context: Context,
            adm: String,
            listener: CloudXInterstitialAdapterListener,
            playerConfig: PlayerConfig?,
            rendererTelemetry: RendererTelemetry,
            adomain: List<String>,
            bidId: String,
            ttlMs: Long,
            bidReceivedAtElapsedRealtime: Long,
        ): VastBidInterstitial = VastBidInterstitial(
            context = context,
            adm = adm,
            vastWebView = VastWebView(context, rendererTelemetry),
            playerConfig = playerConfig,
            omidCreativeInfo = OmidCreativeInfo(bidId, adomain),
            listener = listener,
            rendererTelemetry = rendererTelemetry,
            timeProviderService = TimeProviderService(),
            ttl = ttlMs,
            bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
        )
    }
}
