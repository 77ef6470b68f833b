/*
 * Serves an app open ad by handing load, readiness, polling and impression logic to a
 * `FullscreenServeHelper`. The helper fetches ads from the registry in `PreloaderHolder` and
 * reports back through this class's `FullscreenEmit` methods, which forward to the CloudX
 * listener. `show()` polls an ad, installs the Google callbacks and shows it. Dismissal or a
 * failed show releases the spent ad.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd

import io.cloudx.adapter.googlecommon.PreloaderRegistry
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Serves app open ads polled from the [PreloaderRegistry] held by [PreloaderHolder].
 */
internal class GoogleWaterfallAppOpenAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXAppOpenAdapterListener?,
    private val logger: CloudXLogger,
    fallbackGraceMs: Long = 250L,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXAppOpenAdapter(), FullscreenEmit {

    /**
     * The poll lambda yields null when there is no registry or the polled object is not an
     * `AppOpenAd`.
     */
    private val helper: FullscreenServeHelper<AppOpenAd> = FullscreenServeHelper(
        adm = adm,
        serverExtras = serverExtras,
        logger = logger,
        pollForShow = { key -> PreloaderHolder.get()?.pollForShow(key) as? AppOpenAd },
        emit = this,
        fallbackGraceMs = fallbackGraceMs,
        dispatcher = dispatcher,
    )

    /**
     * Clears the Google callbacks on the helper's ad before the helper releases it, so a spent ad
     * cannot call back into this adapter.
     */
    private fun releaseSpentAd(cancelFallback: Boolean = true) {
        helper.ad?.fullScreenContentCallback = null
        helper.ad?.onPaidEventListener = null
        helper.releaseSpentAd(cancelFallback)
    }

    /**
     * Unlike the release after a dismissal, this also cancels any pending fallback impression.
     */
    override fun destroy() {
        releaseSpentAd(cancelFallback = true)
        helper.destroy()
        listener = null
    }

    override fun isAdReady(): Boolean = helper.isAdReady()

    /**
     * `params` is not passed on; the helper loads from its own `adm` and `serverExtras`.
     */
    override fun load(params: CloudXAdapterLoadParams) = helper.load()

    /**
     * These emit methods all go through the nullable `listener`, so after `destroy()` they do
     * nothing.
     */
    override fun onClicked() { listener?.onAdClicked() }
    override fun onDisplayed() { listener?.onAdDisplayed() }
    override fun onError(error: CloudXError) { listener?.onAdError(error) }
    override fun onHidden() { listener?.onAdHidden() }
    override fun onImpression(extras: Bundle?) { listener?.onAdImpression(extras) }
    override fun onLoaded() { listener?.onAdLoaded(Bundle.EMPTY) }

    /**
     * Test-only seam: bypass [load] and set the cached ad directly.
     */
    internal fun setAdForTest(value: AppOpenAd) = helper.setAdForTest(value)

    override fun show(params: CloudXAdapterShowParams) {
        // A null poll reports `ADAPTER_AD_NOT_READY`, and nothing is shown.
        val ad = helper.pollForShow()
        if (ad == null) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("AppOpen not ready"))
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() { this@GoogleWaterfallAppOpenAdapter.onClicked() }
            override fun onAdDismissedFullScreenContent() {
                this@GoogleWaterfallAppOpenAdapter.onHidden()
                // Released after onHidden(), keeping any pending fallback impression.
                releaseSpentAd(cancelFallback = false)
            }
            // A failed show is reported as `ADAPTER_INTERNAL_ERROR` carrying Google's message.
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                this@GoogleWaterfallAppOpenAdapter.onError(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("show failed: ${error.message}"),
                )
                releaseSpentAd(cancelFallback = false)
            }
            // The Google impression only arms the helper's fallback; the paid event below settles
            // which impression is sent.
            override fun onAdImpression() { helper.scheduleFallbackImpression() }
            override fun onAdShowedFullScreenContent() { this@GoogleWaterfallAppOpenAdapter.onDisplayed() }
        }
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            helper.onImpressionPaid(adValue)
        }
        // Both callbacks are installed before `show`, so no event from the display is missed.
        ad.show(params.activity)
    }
}
