/*
 * Adapts a rewarded ad preloaded through Google's preloaders to the CloudX rewarded adapter
 * contract, in the same way as the interstitial adapter. A FullscreenServeHelper does the loading,
 * the readiness check and the polling by key, using a poll function that reads PreloaderHolder's
 * registry. It sends its events back through this adapter's on* methods, which forward them to the
 * listener. show takes one ad from the helper, hooks its content and paid-event callbacks to the
 * helper, and shows it over the given activity. The reward Google grants during the show is
 * converted into a CloudXReward for the listener. destroy detaches the ad's callbacks, releases
 * the ad, destroys the helper and nulls the listener.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Serves rewarded ads polled from the [io.cloudx.adapter.googlecommon.PreloaderRegistry] held
 * by [PreloaderHolder], as [GoogleWaterfallAppOpenAdapter] serves app-open ones; the reward
 * Google grants reaches the listener.
 */
internal class GoogleWaterfallRewardedAdapter(
    adm: String,
    serverExtras: Bundle,
    private var listener: CloudXRewardedAdapterListener?,
    logger: CloudXLogger,
    fallbackGraceMs: Long = 250L,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXRewardedAdapter(), FullscreenEmit {

    /**
     * The poll returns null when no registry is held, or when the polled object is not a
     * RewardedAd, since the safe cast never throws.
     */
    private val helper: FullscreenServeHelper<RewardedAd> = FullscreenServeHelper(
        adm = adm,
        serverExtras = serverExtras,
        logger = logger,
        pollForShow = { key -> PreloaderHolder.get()?.pollForShow(key) as? RewardedAd },
        emit = this,
        fallbackGraceMs = fallbackGraceMs,
        dispatcher = dispatcher,
    )

    /**
     * The ad's callbacks are nulled before the helper drops the ad, so Google cannot call back
     * into the helper through it afterwards.
     */
    private fun releaseSpentAd(cancelFallback: Boolean = true) {
        helper.ad?.fullScreenContentCallback = null
        helper.ad?.onPaidEventListener = null
        helper.releaseSpentAd(cancelFallback)
    }

    /**
     * The listener is nulled last; from then on the forwarders and the reward block reach nobody.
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
    override fun onLoaded() { listener?.onAdLoaded(Bundle.EMPTY) }

    override fun show(params: CloudXAdapterShowParams) {
        val ad = helper.pollForShow()
            ?: return listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded not ready")) ?: Unit
        ad.fullScreenContentCallback = helper.contentCallback { releaseSpentAd(cancelFallback = false) }
        ad.onPaidEventListener = OnPaidEventListener(helper::onImpressionPaid)
        // Google's reward item is copied field by field into a CloudXReward: its type and its
        // amount.
        ad.show(params.activity) { item -> listener?.onUserRewarded(CloudXReward(item.type, item.amount)) }
    }
}
