/*
 * Puts the public interstitial API onto the shared fullscreen machinery. Construction builds one
 * FullscreenAdManager for the INTERSTITIAL format. Each listener setter, readiness check, load,
 * show, destroy and extra-parameter call is then forwarded to it. The only format-specific logic
 * is the event mapping, which turns interstitial wrapper events into generic fullscreen events and
 * pulls the error out of Error events. All other constructor parameters pass through unchanged.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Every public call is delegated to one FullscreenAdManager built for the INTERSTITIAL format.
 */
internal class InterstitialManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<InterstitialWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings?)? = null,
    sdkAdLoaderFactory: (() -> AdLoader<InterstitialWrapper>?)? = null,
) : CloudXInterstitialAd {

    // Public so CXInterstitialAd can read its extra parameters for the loader. The event selector
    // returns null for Load, so load events produce no generic event here; every other event maps
    // one to one and keeps its ad. The when covers the sealed class exhaustively, so a new event
    // subtype will not compile until it is mapped here. The error selector returns an error only
    // for Error events.
    val fullscreenAdManager = FullscreenAdManager(
        tag = "InterstitialManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.INTERSTITIAL,
        adLoader = adLoader,
        eventSelector = { e: InterstitialWrapperEvent ->
            when (e) {
                is InterstitialWrapperEvent.Show -> FullscreenAdEvent.Show(e.ad)
                is InterstitialWrapperEvent.Click -> FullscreenAdEvent.Click(e.ad)
                is InterstitialWrapperEvent.Hide -> FullscreenAdEvent.Hide(e.ad)
                is InterstitialWrapperEvent.Impression -> FullscreenAdEvent.Impression(e.ad)
                is InterstitialWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(e.ad)
                is InterstitialWrapperEvent.Error -> FullscreenAdEvent.Error(e.ad, e.error)
                is InterstitialWrapperEvent.Load -> null
            }
        },
        errorSelector = { e -> (e as? InterstitialWrapperEvent.Error)?.error },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        preloadConfig = preloadConfig,
        fillSourceNotifier = fillSourceNotifier,
        sdkAdLoaderFactory = sdkAdLoaderFactory,
        maxConcurrentLoads = maxConcurrentLoads,
        liveSettings = liveSettings,
    )

    // Stores the value here and mirrors it into the manager, so the getter returns whatever was
    // last set, including null.
    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            fullscreenAdManager.listener = value
        }

    // Same pattern as the listener: kept locally and mirrored into the manager.
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    // Same pattern again: kept locally and mirrored into the manager.
    override var expirationListener: CloudXAdExpirationListener? = null
        set(value) {
            field = value
            fullscreenAdManager.expirationListener = value
        }

    // Readiness is entirely the manager's answer; this class holds no ad state of its own.
    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()

    override fun load() = fullscreenAdManager.load()

    override fun show(activity: Activity, placement: String?, customData: String?) =
        fullscreenAdManager.show(activity, placement, customData)

    override fun destroy() = fullscreenAdManager.destroy()

    // The parameters live in the manager, and CXInterstitialAd hands them to its loader through
    // fullscreenAdManager.extraParameters.
    override fun setExtraParameter(key: String, value: Any?) = fullscreenAdManager.setExtraParameter(key, value)
}
