package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** What a full-screen Google adapter reports to its SDK listener. */
internal interface FullscreenEmit {
    fun onLoaded()
    fun onDisplayed()
    fun onImpression(extras: Bundle?)
    fun onClicked()
    fun onHidden()
    fun onError(error: CloudXError)
}

/**
 * The serving half every full-screen Google adapter shares: [load] takes the ad the preloader
 * buffered for the bid's ad unit ([pollForShow] by `ad_unit_id`) and holds it as [ad] until it is
 * shown; the impression goes out once, from the paid event with its revenue, or [fallbackGraceMs]
 * after Google's impression without one.
 */
internal class FullscreenServeHelper<T : Any>(
    private val adm: String,
    private val serverExtras: Bundle,
    private val logger: CloudXLogger,
    private val pollForShow: (String) -> T?,
    private val emit: FullscreenEmit,
    private val fallbackGraceMs: Long,
    dispatcher: CoroutineDispatcher,
) {
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val impressionLatch = ImpressionLatch(scope, fallbackGraceMs)

    /** The ad held for the show; null before a load and once it is spent. */
    var ad: T? = null
        private set

    /** Checks the bid against its server extras, then takes a buffered ad; reports loaded or one error. */
    fun load() {
        val serverAdUnit = serverExtras.adUnitId
        val error = when {
            serverAdUnit.isNullOrBlank() ->
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Google Ads ad_unit_id is null or empty")
            adm != serverAdUnit ->
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Bid adm $adm does not match server ad_unit_id $serverAdUnit")
            PreloaderHolder.get() == null ->
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Google preloaders not running")
            else -> null
        }
        if (error != null) return emit.onError(error)
        ad = pollForShow(adm) ?: return emit.onError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No preloaded ad for $adm"))
        logger.d("Preloaded ad taken for $adm")
        emit.onLoaded()
    }

    fun isAdReady(): Boolean = ad != null

    /** The held ad, for the adapter's show. */
    fun pollForShow(): T? = ad

    fun setAdForTest(value: T) {
        ad = value
    }

    /** Drops the shown ad; a pending fallback impression stays armed unless [cancelFallback]. */
    fun releaseSpentAd(cancelFallback: Boolean) {
        ad = null
        if (cancelFallback) impressionLatch.cancel()
    }

    /** Google saw the impression: the paid event should follow, else an impression without revenue goes out. */
    fun scheduleFallbackImpression() {
        impressionLatch.scheduleFallback {
            logger.w("ILRD OnPaidEvent did not fire within ${fallbackGraceMs}ms; emitting fallback impression.")
            emit.onImpression(Bundle.EMPTY)
        }
    }

    /**
     * Google's show callbacks for the held ad, reported through [emit]; [releaseSpent] runs once the
     * ad is dismissed or failed to show, keeping a fallback impression that is already armed.
     */
    fun contentCallback(releaseSpent: () -> Unit) = object : FullScreenContentCallback() {
        override fun onAdClicked() = emit.onClicked()
        override fun onAdDismissedFullScreenContent() {
            emit.onHidden()
            releaseSpent()
        }
        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            emit.onError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("show failed: ${error.message}"))
            releaseSpent()
        }
        override fun onAdImpression() = scheduleFallbackImpression()
        override fun onAdShowedFullScreenContent() = emit.onDisplayed()
    }

    fun onImpressionPaid(adValue: AdValue) {
        if (!impressionLatch.win()) return
        impressionLatch.cancel()
        emit.onImpression(
            Bundle().apply {
                putLong("valueMicros", adValue.valueMicros)
                putString("currencyCode", adValue.currencyCode)
                putInt("precisionType", adValue.precisionType)
                putString("adUnitId", adm)
            },
        )
    }

    fun destroy() {
        impressionLatch.cancel()
        scope.cancel()
        ad = null
    }
}
