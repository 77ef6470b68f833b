/*
 * Serves a banner view prefetched by the worker from `WorkerHolder` and forwards that view's
 * Google callbacks to the CloudX listener. `load()` runs its checks in order: server `ad_unit_id`,
 * then a match with `adm`, then a running worker, a provisioned unit and a cached view. It reports
 * either a single error or `onAdLoaded` with the view. Impressions go through an `ImpressionLatch`
 * on this adapter's own coroutine scope. `destroy()` cancels that latch and scope, destroys the
 * served view and drops the listener.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import android.view.ViewGroup

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.OnPaidEventListener

import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Serves banner views cached by the [WorkerHolder] worker, resolved by `ad_unit_id`
 * from [serverExtras].
 *
 * `load()` cross-checks the bid `adm` against `serverExtras["ad_unit_id"]`.
 */
internal class GoogleWaterfallAdViewAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val fallbackGraceMs: Long = 250L,
) : CloudXAdViewAdapter() {

    /**
     * The `SupervisorJob` keeps one failed child job from cancelling the others. The scope is
     * shared with the latch, and `destroy()` cancels it, so no fallback job runs after that.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val impressionLatch = ImpressionLatch(scope, fallbackGraceMs)
    /**
     * Stays null until a cache hit, and is cleared again in `destroy()`.
     */
    private var servedAdView: BaseAdView? = null

    /**
     * Each failed check sends exactly one `onAdError` and returns before `servedAdView` or any
     * listener is set.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        val serverAdUnit = serverExtras.adUnitId
        if (serverAdUnit.isNullOrBlank()) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Google Ads ad_unit_id is null or empty"),
            )
            return
        }
        // Example: adm "a" with a server ad_unit_id of "b" gives `ADAPTER_INVALID_SERVER_EXTRAS`
        // naming both values, and the worker is never consulted.
        if (adm != serverAdUnit) {
            logger.w("AdViewAdapter.load adm/serverExtras mismatch: " +
                "adm=$adm serverExtras.ad_unit_id=$serverAdUnit")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Bid adm $adm does not match server ad_unit_id $serverAdUnit",
                ),
            )
            return
        }

        // A missing worker is reported as `ADAPTER_NOT_INITIALIZED`, not as no fill.
        val worker = WorkerHolder.get()
        if (worker == null) {
            logger.w("AdViewAdapter.load called but no GooglePrefetchWorker running")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("GooglePrefetchWorker not running"),
            )
            return
        }
        // Keeps a unit that was never provisioned (reported as invalid server extras) apart from a
        // provisioned unit with an empty cache (reported as no fill).
        if (!worker.hasAdUnit(adm)) {
            logger.w("AdViewAdapter.load unknown ad_unit_id=$adm (not provisioned)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("ad_unit_id $adm not provisioned for prefetch"),
            )
            return
        }
        // Asks the worker for a cached ad of type `BaseAdView` for this unit; a null result means
        // no fill.
        val ad = worker.acquireForLoad(adm, BaseAdView::class.java)
        if (ad == null) {
            logger.d("AdViewAdapter cache miss for $adm")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No cached fill for $adm"),
            )
            return
        }
        logger.d("AdViewAdapter cache HIT for $adm")
        // Detach from any previous parent before handing the view on.
        val existingContainer = ad.parent as? ViewGroup
        existingContainer?.removeView(ad)
        // Kept so destroy() can release it.
        servedAdView = ad
        // Listeners are set before `onAdLoaded` hands the view out, so callbacks that fire once it
        // is attached are already forwarded.
        installServeListeners(ad)
        listener?.onAdLoaded(ad, Bundle.EMPTY)
    }

    /**
     * Installed on each cache hit.
     *
     * Impressions go through a "first wins" latch:
     *  - If [OnPaidEventListener.onPaidEvent] wins the latch, it cancels the pending
     *    fallback and forwards `onAdImpression(extras)` with the revenue data.
     *  - [AdListener.onAdImpression] arms the fallback. Unless the paid event wins within
     *    [fallbackGraceMs], the fallback emits `onAdImpression(Bundle.EMPTY)` with a warning log.
     */
    private fun installServeListeners(view: BaseAdView) {
        // Replaces any `adListener` the cached view already had. Close is mapped to
        // `onAdCollapsed` and open to `onAdExpanded`.
        view.adListener = object : AdListener() {
            override fun onAdClicked() {
                listener?.onAdClicked()
            }

            override fun onAdClosed() {
                listener?.onAdCollapsed()
            }

            override fun onAdImpression() {
                // Only arms the fallback; the block below runs only if the paid event has not won
                // the latch first.
                impressionLatch.scheduleFallback {
                    logger.w(
                        "ILRD OnPaidEvent did not fire within ${fallbackGraceMs}ms; " +
                            "emitting fallback impression. Verify ILRD is enabled on the AdMob account.",
                    )
                    listener?.onAdImpression(Bundle.EMPTY)
                }
            }

            override fun onAdOpened() {
                listener?.onAdExpanded()
            }
        }

        view.setOnPaidEventListener(OnPaidEventListener { adValue ->
            if (!impressionLatch.win()) {
                return@OnPaidEventListener
            }
            // Stops the armed fallback so it cannot send a second, empty impression after this
            // one.
            impressionLatch.cancel()
            listener?.onAdImpression(
                Bundle().apply {
                    // Revenue fields are copied from `adValue` under fixed keys, and this
                    // adapter's `adm` is added as `adUnitId`.
                    putLong("valueMicros", adValue.valueMicros)
                    putString("currencyCode", adValue.currencyCode)
                    putInt("precisionType", adValue.precisionType)
                    putString("adUnitId", adm)
                },
            )
        })
    }

    override fun destroy() {
        // The latch is cancelled and the scope is stopped before the view is destroyed, so no
        // fallback fires for a destroyed view.
        impressionLatch.cancel()
        // Stops any pending fallback impression job.
        scope.cancel()
        servedAdView?.destroy()
        servedAdView = null
        // Cleared last; any later callback reaches `listener?` and is dropped.
        listener = null
    }
}
