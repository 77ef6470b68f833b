/*
 * Drives one debugger test ad through its whole life. load() picks a path by the kind of ad unit:
 * fullscreen units create one interstitial, app-open or rewarded ad and reuse it; AdView units
 * build a fresh view, sized for its type and added to the container; native units reuse one
 * loader. Every SDK callback is forwarded to the controller, and awaitsShow is true only for
 * fullscreen loads. show() does nothing until a fullscreen ad exists. destroy() releases whatever
 * is held, nulls each field and resets the controller, so a later load() builds new instances.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.config.Config

/**
 * Loads and shows one debugger test ad, using its own SDK ad instance.
 */
internal class DebuggerTestAdDriver(
    private val context: Context,
    val adUnit: Config.AdUnit,
    private val adViewContainer: ViewGroup,
    val controller: DebuggerTestAdController,
    private val adViewFactory: (Context, String, AdType.AdView) -> CloudXAdView = { ctx, adUnitId, type ->
        CXAdView(ctx, adUnitId, type)
    },
) {
    // Created on first use by fullscreen() and reused by later loads until destroy() clears it.
    private var fullscreenAd: CloudXFullscreenAd<*>? = null
    private var adView: CloudXAdView? = null
    // The last loaded native ad, kept so that the next loadNative() can destroy it through the
    // loader before it asks for another.
    private var nativeAd: CloudXAd? = null
    private var nativeLoader: CloudXNativeAdLoader? = null

    // Fixed at construction from the unit kind; for any other unit, show() returns at once because
    // fullscreenAd is never set.
    val isShowable: Boolean = adUnit is Config.AdUnit.Interstitial ||
        adUnit is Config.AdUnit.AppOpen ||
        adUnit is Config.AdUnit.Rewarded
    val isRenderable: Boolean = adUnit !is Config.AdUnit.Native

    private val fullscreenListener = object :
        CloudXInterstitialListener,
        CloudXRewardedListener,
        CloudXAppOpenListener {
        // Fullscreen loads pass awaitsShow = true. Banner and native loads pass false.
        override fun onAdLoaded(ad: CloudXAd) = controller.onLoaded(ad, awaitsShow = true)
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = controller.onLoadFailed(error)
        override fun onAdDisplayed(ad: CloudXAd) = controller.onDisplayed()
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = controller.onDisplayFailed(error)
        override fun onAdHidden(ad: CloudXAd) = controller.onHidden()
        override fun onAdClicked(ad: CloudXAd) = controller.onClicked()
        override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) = controller.onRewarded(reward)
    }

    private val adViewListener = object : CloudXAdViewListener {
        override fun onAdLoaded(ad: CloudXAd) = controller.onLoaded(ad, awaitsShow = false)
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = controller.onLoadFailed(error)
        override fun onAdExpanded(ad: CloudXAd) = controller.onExpanded()
        override fun onAdCollapsed(ad: CloudXAd) = controller.onCollapsed()
        override fun onAdClicked(ad: CloudXAd) = controller.onClicked()
    }

    private val nativeListener = object : CloudXNativeAdListener {
        // The ad is stored before the controller is told, so that a reload or destroy() can
        // release it. The adView passed in is never attached to the container.
        override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) {
            nativeAd = ad
            controller.onLoaded(ad, awaitsShow = false)
        }

        override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) = controller.onLoadFailed(error)
        override fun onNativeAdExpired(ad: CloudXAd) = controller.onExpired()
        override fun onNativeAdClicked(ad: CloudXAd) = controller.onClicked()
        override fun onNativeAdClosed(ad: CloudXAd) = controller.onHidden()
    }

    fun load() {
        // The controller can veto the request; on false, nothing is created and nothing is loaded.
        if (!controller.onLoadRequested()) return
        when (val unit = adUnit) {
            is Config.AdUnit.Interstitial,
            is Config.AdUnit.AppOpen,
            is Config.AdUnit.Rewarded -> fullscreen().load()
            is Config.AdUnit.AdView -> loadAdView(unit)
            is Config.AdUnit.Native -> loadNative()
        }
    }

    fun show(activity: Activity) {
        // Returns before asking the controller when no fullscreen instance exists, for example
        // before the first load, after destroy(), or for banner and native units.
        val showable = fullscreenAd ?: return
        if (!controller.onShowRequested()) return
        showable.show(activity)
    }

    fun destroy() {
        fullscreenAd?.destroy()
        fullscreenAd = null

        destroyAdView()

        nativeLoader?.destroy()
        nativeLoader = null
        nativeAd = null

        controller.reset()
    }

    private fun fullscreen(): CloudXFullscreenAd<*> {
        // The when below runs only on first use, or on the first use after destroy(). Its else
        // branch throws, but load() reaches this method only for the three fullscreen kinds.
        fullscreenAd?.let { return it }

        val ad = when (adUnit) {
            is Config.AdUnit.Interstitial -> CXInterstitialAd(adUnit.id).apply {
                listener = fullscreenListener
            }
            is Config.AdUnit.AppOpen -> CXAppOpenAd(adUnit.id).apply {
                listener = fullscreenListener
            }
            is Config.AdUnit.Rewarded -> CXRewardedAd(adUnit.id).apply {
                listener = fullscreenListener
            }
            else -> error("Not a fullscreen ad unit: ${adUnit.id}")
        }
        fullscreenAd = ad
        return ad
    }

    private fun loadAdView(unit: Config.AdUnit.AdView) {
        // Each banner or MREC load replaces the previous view entirely. The old view is destroyed
        // and removed, and a new one comes from adViewFactory.
        destroyAdView()

        // Only the MREC subtype maps to AdType.AdView.MREC; every other AdView unit loads as a
        // Banner.
        val type = when (unit) {
            is Config.AdUnit.AdView.MREC -> AdType.AdView.MREC
            else -> AdType.AdView.Banner
        }
        val view = adViewFactory(context, unit.id, type)
        view.setListener(adViewListener)
        adView = view

        // type.size is scaled by the screen density and truncated to whole pixels. For example, a
        // width of 300 at density 2.75 becomes 825 px.
        val scaleFactor = context.resources.displayMetrics.density
        adViewContainer.addView(
            view as View,
            FrameLayout.LayoutParams(
                (type.size.w * scaleFactor).toInt(),
                (type.size.h * scaleFactor).toInt(),
            ).apply {
                // The view is centred horizontally, with 16 scaled by density as top and bottom
                // margins, so it is 32 px at density 2.0.
                gravity = Gravity.CENTER_HORIZONTAL
                (16 * scaleFactor).toInt().let { margin -> setMargins(0, margin, 0, margin) }
            },
        )
        // The listener is set and the view is attached before loading starts, so every load
        // callback reaches the controller.
        view.loadOnce(unit.autoRefreshDisabled)
    }

    private fun loadNative() {
        // The loader is built once with nativeListener and reused for each load until destroy().
        val loader = nativeLoader ?: CXNativeAdLoader(adUnit.id).also {
            it.setNativeAdListener(nativeListener)
            nativeLoader = it
        }
        // The previous ad is released through the loader and the field is cleared before the new
        // request. This way a failed load leaves no stale ad behind.
        nativeAd?.let(loader::destroy)
        nativeAd = null
        loader.loadAd()
    }

    // Does nothing when no view is held. The view is destroyed first, then removed from the
    // container using the same reference.
    private fun destroyAdView() {
        adView?.destroy()
        adView?.let { adViewContainer.removeView(it as View) }
        adView = null
    }
}
