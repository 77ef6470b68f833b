/*
 * Drives one banner or MREC view through a load and its later lifecycle. load installs a listener
 * that reports fill or failure, each with the extracted response identifiers, to the supplied
 * callbacks, and then starts the request. Pause and resume forward to the view. detachForServe and
 * destroy swap in a shared no-op listener so that view events stop reaching those callbacks, and
 * destroy then destroys the view.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.LoadAdError
import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * Banner / MREC loader backed by a [BaseAdView].
 */
internal class AdViewLoader(
    private val adView: BaseAdView,
    private val logger: CloudXLogger,
    private val requestFactory: () -> AdRequest = { AdRequest.Builder().setRequestAgent("cloudx").build() },
) : WaterfallAdLoader<BaseAdView> {

    override fun load(callbacks: AdLoadCallbacks<BaseAdView>) {
        // Each call replaces the listener, so a second load call cuts off the first call's
        // callbacks.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                callbacks.onLoaded(this@AdViewLoader, adView, AdapterResponseReader.extract(adView.responseInfo))
            }
            override fun onAdFailedToLoad(error: LoadAdError) {
                // The error code is converted to a load error kind, and the response identifiers
                // still come from the error's ResponseInfo, which may be null.
                callbacks.onFailed(this@AdViewLoader, error.code.toLoadErrorKind(), AdapterResponseReader.extract(error.responseInfo))
            }
        }
        // Paid events are only logged, with the value in micros, the currency and the precision;
        // they are not passed to the callbacks.
        adView.setOnPaidEventListener { adValue ->
            logger.d(
                "[${adView.adUnitId}] OnPaidEvent " +
                    "valueMicros=${adValue.valueMicros} currency=${adValue.currencyCode} precision=${adValue.precisionType}",
            )
        }
        // Both listeners are set before loadAd, so a load result cannot arrive before they are in
        // place.
        adView.loadAd(requestFactory())
    }

    // Failures in pause and resume are logged as warnings and are not rethrown.
    override fun pause() { try { adView.pause() } catch (t: Throwable) { logger.w("[${adView.adUnitId}] pause failed: ${t.message}") } }

    override fun resume() { try { adView.resume() } catch (t: Throwable) { logger.w("[${adView.adUnitId}] resume failed: ${t.message}") } }

    /** Swaps in a no-op listener so later view events no longer reach the load callbacks. */
    override fun detachForServe() { try { adView.adListener = NoOpAdListener } catch (t: Throwable) { logger.w("[${adView.adUnitId}] detachForServe failed: ${t.message}") } }

    /** Detaches the listener before destroying the view. */
    override fun destroy() {
        try { adView.adListener = NoOpAdListener } catch (t: Throwable) { logger.w("[${adView.adUnitId}] destroy detach failed: ${t.message}") }
        // Only the listener swap above is guarded; an exception from destroy itself reaches the
        // caller.
        adView.destroy()
    }

    private companion object {
        /**
         * A single empty listener shared by every instance, used to silence the view's events.
         */
        val NoOpAdListener = object : AdListener() {}
    }
}
