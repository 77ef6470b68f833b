// Stand-in for an external mediation plug-in (the real ones are other companies' SDKs and ad
// services, not rebuilt here). It serves the mediator names of the backend stand-in's load plans
// ("applovin" here, "levelplay" beside it). A load fills after the server extras' `delayMs` with an
// ad whose revenue per impression is the extras' `cpm` / 1000; it fails when the extras set
// `noFill`, or when that revenue does not beat the floor it is given. Full-screen ads show a plain
// screen with a close button; banners a plain coloured view.
package io.cloudx.mediator.applovin

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.mediator.CloudXAdViewMediator
import io.cloudx.sdk.mediator.CloudXAdViewMediatorListener
import io.cloudx.sdk.mediator.CloudXAdViewMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXAdViewMediatorParams
import io.cloudx.sdk.mediator.CloudXAppOpenMediator
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorListener
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorParams
import io.cloudx.sdk.mediator.CloudXFullscreenMediator
import io.cloudx.sdk.mediator.CloudXFullscreenMediatorListener
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorListener
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorAdParams
import io.cloudx.sdk.mediator.CloudXMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.mediator.CloudXRewardedMediator
import io.cloudx.sdk.mediator.CloudXRewardedMediatorListener
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams
import io.cloudx.sdk.toCloudXError

object MediatorFactory : StubMediatorFactory("applovin")

open class StubMediatorFactory(private val mediatorName: String) : CloudXMediatorFactory {
    /**
     * Reports initialized at once; no ad network SDK is started here.
     */
    override fun initialize(params: CloudXMediatorInitParams) = params.listener.onInitialized()

    /**
     * Privacy settings are dropped here, so no consent or restriction reaches any ad network.
     */
    override fun updatePrivacy(params: CloudXMediatorPrivacyParams) = Unit

    override fun createAdView(params: CloudXAdViewMediatorParams): CloudXAdViewMediator = StubAdView(params)

    override fun createInterstitial(params: CloudXInterstitialMediatorParams): CloudXInterstitialMediator =
        object : StubFullscreen<CloudXInterstitialMediatorListener>(params, CloudXAdFormat.INTERSTITIAL), CloudXInterstitialMediator {}

    override fun createAppOpen(params: CloudXAppOpenMediatorParams): CloudXAppOpenMediator =
        object : StubFullscreen<CloudXAppOpenMediatorListener>(params, CloudXAdFormat.APP_OPEN), CloudXAppOpenMediator {}

    override fun createRewarded(params: CloudXRewardedMediatorParams): CloudXRewardedMediator =
        object : StubFullscreen<CloudXRewardedMediatorListener>(params, CloudXAdFormat.REWARDED), CloudXRewardedMediator {
            override fun onClosed(adInfo: CloudXMediatorAdInfo) {
                // Grants a fixed 10 coins whenever the screen closes, however soon, rather than
                // only once the user has earned the reward.
                listener?.onUserRewarded(adInfo, CloudXReward("coins", 10), Bundle.EMPTY)
            }
        }

    private val main = Handler(Looper.getMainLooper())

    /** Answers one load after the extras' delay: the ad's info, or the failure it is due. */
    private fun fill(params: CloudXMediatorAdParams, format: CloudXAdFormat, floor: Double?, onFilled: (CloudXMediatorAdInfo) -> Unit, onFailed: (Exception) -> Unit) {
        val extras = params.serverExtras
        @Suppress("DEPRECATION")
        fun number(key: String) = (extras.get(key) as? Number)?.toDouble() ?: 0.0
        val revenue = number("cpm") / 1000.0
        main.postDelayed({
            when {
                extras.getBoolean("noFill") -> onFailed(IllegalStateException("$mediatorName had no fill"))
                floor != null && revenue <= floor -> onFailed(IllegalStateException("$mediatorName revenue $revenue does not beat floor $floor"))
                else -> onFilled(CloudXMediatorAdInfo(format, extras.getString("network") ?: mediatorName, params.adUnitId, revenue, "exact"))
            }
        }, number("delayMs").toLong())
    }

    private fun noFill(e: Exception) = CloudXErrorCode.MEDIATOR_NO_FILL.toCloudXError(e.message)

    private inner class StubAdView(private val params: CloudXAdViewMediatorParams) : CloudXAdViewMediator {
        override var listener: CloudXAdViewMediatorListener? = null
        override val loadThreadRequirement = CloudXAdapterThreadRequirement.MAIN

        override fun load(params: CloudXAdViewMediatorLoadParams) {
            fill(this.params, CloudXAdFormat.BANNER, params.floor?.revenuePerImpressionUsd, { info ->
                val view = TextView(this.params.context).apply {
                    text = "$mediatorName ad"
                    gravity = Gravity.CENTER
                    setBackgroundColor(Color.rgb(0x20, 0x60, 0xA0))
                    setTextColor(Color.WHITE)
                }
                listener?.onAdLoaded(view, info, Bundle.EMPTY)
                // Impression and revenue are reported as soon as the view loads, whether or not it
                // is ever put on screen.
                listener?.onAdImpression(info, Bundle.EMPTY)
                listener?.onAdRevenuePaid(info, Bundle.EMPTY)
            }) { listener?.onAdLoadFailed(noFill(it), Bundle.EMPTY) }
        }

        override fun destroy() {
            listener = null
        }
    }

    private abstract inner class StubFullscreen<L : CloudXFullscreenMediatorListener>(
        private val params: CloudXMediatorAdParams,
        private val format: CloudXAdFormat,
    ) : CloudXFullscreenMediator<L> {
        override var listener: L? = null
        override val loadThreadRequirement = CloudXAdapterThreadRequirement.MAIN
        override val showThreadRequirement = CloudXAdapterThreadRequirement.MAIN
        private var loaded: CloudXMediatorAdInfo? = null

        override fun load(params: CloudXMediatorLoadParams) {
            fill(this.params, format, params.floor?.revenuePerImpressionUsd, { info ->
                loaded = info
                listener?.onAdLoaded(info, Bundle.EMPTY)
            }) { listener?.onAdLoadFailed(noFill(it), Bundle.EMPTY) }
        }

        override fun isAdReady(): Boolean = loaded != null

        override fun show(params: CloudXMediatorShowParams) {
            val info = loaded ?: return run {
                listener?.onAdDisplayFailed(
                    CloudXMediatorAdInfo(format, mediatorName, null, 0.0, "exact"),
                    CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(),
                    Bundle.EMPTY,
                )
            }
            loaded = null
            val screen = Dialog(params.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            screen.setContentView(TextView(params.activity).apply {
                text = "$mediatorName ad  ✕"
                gravity = Gravity.CENTER
                setBackgroundColor(Color.rgb(0x20, 0x60, 0xA0))
                setTextColor(Color.WHITE)
                setOnClickListener { screen.dismiss() }
            })
            screen.setOnDismissListener {
                onClosed(info)
                listener?.onAdHidden(info, Bundle.EMPTY)
            }
            screen.show()
            listener?.onAdDisplayed(info, Bundle.EMPTY)
            listener?.onAdImpression(info, Bundle.EMPTY)
            listener?.onAdRevenuePaid(info, Bundle.EMPTY)
        }

        open fun onClosed(adInfo: CloudXMediatorAdInfo) = Unit

        override fun destroy() {
            listener = null
            loaded = null
        }
    }
}
