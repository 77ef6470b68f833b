/*
 * Loads Google native ads for one ad unit and reports each to the waterfall callbacks, wrapped in
 * a GwNativeAd that names this loader as owner. `current` holds the last reported ad, so the
 * AdListener's click and impression events reach that ad's handlers until detachForServe stops
 * tracking it. `destroyed` is set by destroy, so an ad that arrives later is destroyed at once
 * instead of reported.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/** Native loader: each load builds a Google [AdLoader] and wraps the loaded ad in a [GwNativeAd]. */
internal class NativeLoader(
    private val context: Context,
    private val adUnitId: String,
    private val logger: CloudXLogger,
    private val buildRequest: () -> AdRequest,
) : WaterfallAdLoader<GwNativeAd> {

    /**
     * Volatile because Google's callbacks and the waterfall's calls may touch it from different
     * threads.
     */
    @Volatile private var current: GwNativeAd? = null
    @Volatile private var destroyed = false

    override fun load(callbacks: AdLoadCallbacks<GwNativeAd>) {
        val loader = AdLoader.Builder(context, adUnitId)
            .forNativeAd { ad ->
                if (destroyed) {
                    // An ad that arrives after destroy is released and never reaches the
                    // callbacks.
                    ad.destroy()
                    return@forNativeAd
                }
                val wrapped = GwNativeAd(ad).also { it.owner = this }
                current = wrapped
                // The fill carries only the ad unit id here; no response info is read on success.
                callbacks.onLoaded(this, wrapped, AdapterResponseReader.ExtractedFill(null, null, null, null, null, adUnitId))
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // Google's error code becomes NoFill, Fatal or Transient, and
                    // AdapterResponseReader extracts what it can from the response info.
                    callbacks.onFailed(this@NativeLoader, error.code.toLoadErrorKind(), AdapterResponseReader.extract(error.responseInfo))
                }
                override fun onAdClicked() { current?.onClick?.invoke() }
                override fun onAdImpression() { current?.onImpression?.invoke() }
            })
            .build()
        loader.loadAd(buildRequest())
    }

    override fun pause() = Unit

    override fun resume() = Unit

    /** The served ad keeps its click / impression callbacks; the loader stops tracking it. */
    override fun detachForServe() { current = null }

    /**
     * Only an ad still tracked is destroyed here; an ad detached for serving stays with whoever
     * took it.
     */
    override fun destroy() {
        destroyed = true
        current?.ad?.destroy()
        current = null
        logger.d("[$adUnitId] native loader destroyed")
    }
}
