/*
 * Adapts an interstitial ad preloaded through Google's preloaders to the CloudX interstitial
 * adapter contract. Loading, readiness and finding an ad to show are handed to a
 * FullscreenServeHelper. The helper gets a poll function that reads the registry in
 * PreloaderHolder, and gets this adapter as its FullscreenEmit, so its events come back through
 * the on* methods to the listener. show takes one ad from the helper, wires that ad's content and
 * paid-event callbacks to the helper, and shows it. destroy clears those callbacks before the
 * helper lets go of the ad, then drops the listener.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Serves interstitial ads polled from the [io.cloudx.adapter.googlecommon.PreloaderRegistry] held
 * by [PreloaderHolder], as [GoogleWaterfallAppOpenAdapter] serves app-open ones.
 */
internal class GoogleWaterfallInterstitialAdapter(
    adm: String,
    serverExtras: Bundle,
    private var listener: CloudXInterstitialAdapterListener?,
    logger: CloudXLogger,
    fallbackGraceMs: Long = 250L,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXInterstitialAdapter(), FullscreenEmit {

    /**
     * The poll yields null when no registry is set, or when the polled ad is not an
     * InterstitialAd, because `as?` turns a type mismatch into null instead of throwing.
     */
    private val helper: FullscreenServeHelper<InterstitialAd> = FullscreenServeHelper(
        adm = adm,
        serverExtras = serverExtras,
        logger = logger,
        pollForShow = { key -> PreloaderHolder.get()?.pollForShow(key) as? InterstitialAd },
        emit = this,
        fallbackGraceMs = fallbackGraceMs,
        dispatcher = dispatcher,
    )

    /**
     * The callbacks are cut from the ad before the helper releases it, so a late Google callback
     * on this ad no longer reaches the helper.
     */
    private fun releaseSpentAd(cancelFallback: Boolean = true) {
        helper.ad?.fullScreenContentCallback = null
        helper.ad?.onPaidEventListener = null
        helper.releaseSpentAd(cancelFallback)
    }

    /**
     * Once the listener is nulled, every on* forwarder below becomes a no-op, so helper events
     * after destroy are dropped.
     */
    override fun destroy() {
        releaseSpentAd(cancelFallback = true)
        helper.destroy()
        listener = null
    }

    override fun isAdReady(): Boolean = helper.isAdReady()

    override fun load(params: CloudXAdapterLoadParams) = helper.load()

    override fun onClicked() { listener?.onAdClicked() }
    override fun onDisplayed() { listener?.onAdDisplayed() }
    override fun onError(error: CloudXError) { listener?.onAdError(error) }
    override fun onHidden() { listener?.onAdHidden() }
    override fun onImpression(extras: Bundle?) { listener?.onAdImpression(extras) }
    /**
     * The load reports no extras to the listener, only an empty Bundle.
     */
    override fun onLoaded() { listener?.onAdLoaded(Bundle.EMPTY) }

    override fun show(params: CloudXAdapterShowParams) {
        // With no ad to show, the listener hears ADAPTER_AD_NOT_READY and show returns; `?: Unit`
        // keeps the return well-typed when the listener is null.
        val ad = helper.pollForShow()
            ?: return listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial not ready")) ?: Unit
        // The content callback releases the spent ad with cancelFallback false, while destroy
        // passes true.
        ad.fullScreenContentCallback = helper.contentCallback { releaseSpentAd(cancelFallback = false) }
        ad.onPaidEventListener = OnPaidEventListener(helper::onImpressionPaid)
        ad.show(params.activity)
    }
}
