package io.cloudx.sdk.internal.ads.nativead

import android.os.SystemClock
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The [CloudXNativeAdLoader] of one ad unit: loads through the session's auction and waterfall,
 * holds each loaded ad until it is destroyed or expires unrendered, and calls its listeners on the
 * main thread.
 */
internal class CXNativeAdLoader(private val adUnitId: String) : CloudXNativeAdLoader {

    /** A loaded ad with the job that hears its events and waits out its deadline. */
    private class Held(val loaded: LoadedAd<NativeWrapper>, val job: Job)

    private val logger = CXLogger.forAdUnit(tag = "CXNativeAdLoader", adUnitId = adUnitId)
    private val scope = ThreadUtils.createMainScope("CXNativeAdLoader")
    private var listener: CloudXNativeAdListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null

    /** Built once per SDK session. */
    private var session: Pair<CXSdkContext, AdLoader<NativeWrapper>>? = null

    /** Keyed by the very ad the listener was given, which the app hands back. */
    private val held = IdentityHashMap<CloudXAd, Held>()

    override fun setNativeAdListener(listener: CloudXNativeAdListener?) {
        this.listener = listener
    }

    override fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
    }

    override fun loadAd() {
        scope.launch {
            val loader = when (val built = adLoader()) {
                is CXResult.Failure -> return@launch onLoadFailed(built)
                is CXResult.Success -> built.value
            }
            when (val result = loader.load(SystemClock.uptimeMillis(), null)) {
                is CXResult.Failure -> onLoadFailed(result)
                is CXResult.Success -> hold(loader, result.value)
            }
        }
    }

    override fun render(view: CloudXNativeAdView, ad: CloudXAd) {
        val entry = held[ad] ?: return logger.w("render: the ad is not held (destroyed or expired)")
        entry.loaded.wrapper.render(view)
    }

    override fun destroy(ad: CloudXAd) {
        held.remove(ad)?.let { entry ->
            entry.job.cancel()
            entry.loaded.wrapper.destroy()
        }
    }

    override fun destroy() {
        held.keys.toList().forEach(::destroy)
        scope.cancel()
    }

    /** The session's native loader for this ad unit, built on first use in each session. */
    private fun adLoader(): CXResult<AdLoader<NativeWrapper>> {
        val sdkContext = CXSdk.instanceOrNull?.sdkContext
            ?: return CloudXErrorCode.NOT_INITIALIZED.toFailure()
        session?.takeIf { it.first === sdkContext }?.let { return it.second.toSuccess() }
        val adUnit = sdkContext.configService.store.current.config.adUnits[adUnitId] as? Config.AdUnit.Native
            ?: return CloudXErrorCode.INVALID_AD_UNIT.toFailure("No native ad unit '$adUnitId'")
        val loader = createNativeCXAdLoader(sdkContext, adUnit)
        session = sdkContext to loader
        return loader.toSuccess()
    }

    private fun onLoadFailed(failure: CXResult.Failure) {
        logger.w("Load failed: ${failure.error.formattedMessage}")
        listener?.onNativeAdLoadFailed(adUnitId, failure.error)
    }

    private fun hold(loader: AdLoader<NativeWrapper>, loaded: LoadedAd<NativeWrapper>) {
        val ad = loaded.ad
        val wrapper = loaded.wrapper
        // Undispatched, so the events are heard from the moment the listener may render the ad.
        val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            launch {
                while (!wrapper.deadline.isExpired()) delay(wrapper.deadline.remainingMs().coerceAtLeast(1L))
                // A rendered ad stays on screen; one never rendered can no longer be.
                if (!wrapper.didFireImpression) {
                    loader.trackExpiry(loaded.telemetry, TelemetryMetric.AdExpired.Source.NATIVE)
                    destroy(ad)
                    listener?.onNativeAdExpired(ad)
                }
            }
            wrapper.event.collect { event ->
                when (event) {
                    is NativeWrapperEvent.Impression -> revenueListener?.onAdRevenuePaid(event.ad)
                    is NativeWrapperEvent.Click -> listener?.onNativeAdClicked(event.ad)
                }
            }
        }
        held[ad] = Held(loaded, job)
        listener?.onNativeAdLoaded(null, ad)
    }
}
