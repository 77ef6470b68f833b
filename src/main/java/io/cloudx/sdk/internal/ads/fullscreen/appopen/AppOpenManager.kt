/*
 * Exposes an app-open ad through the CloudXAppOpenAd interface by handing all work to one
 * FullscreenAdManager built at construction. Events from the app-open wrapper are translated into
 * generic fullscreen events before the manager sees them. Listener properties are stored here and
 * also pushed to the manager, and load, show, readiness, destroy and extra parameters pass
 * straight through.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Apart from adUnitId and adLoader, which are also kept as properties, every constructor argument
 * is only passed on to the manager, so their defaults take effect there.
 */
internal class AppOpenManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<AppOpenWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings?)? = null,
    sdkAdLoaderFactory: (() -> AdLoader<AppOpenWrapper>?)? = null,
) : CloudXAppOpenAd {

    // The event selector maps each listed wrapper event to the fullscreen event of the same kind,
    // carrying the ad and, for Error, the error. Any other wrapper event gives null. The error
    // selector likewise returns an error only for Error events and null for all others.
    val fullscreenAdManager = FullscreenAdManager(
        tag = "AppOpenManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.APP_OPEN,
        adLoader = adLoader,
        eventSelector = { wrapperEvent: AppOpenWrapperEvent ->
            when (wrapperEvent) {
                is AppOpenWrapperEvent.Show -> FullscreenAdEvent.Show(wrapperEvent.ad)
                is AppOpenWrapperEvent.Click -> FullscreenAdEvent.Click(wrapperEvent.ad)
                is AppOpenWrapperEvent.Hide -> FullscreenAdEvent.Hide(wrapperEvent.ad)
                is AppOpenWrapperEvent.Impression -> FullscreenAdEvent.Impression(wrapperEvent.ad)
                is AppOpenWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(wrapperEvent.ad)
                is AppOpenWrapperEvent.Error -> FullscreenAdEvent.Error(wrapperEvent.ad, wrapperEvent.error)
                else -> null
            }
        },
        errorSelector = { (it as? AppOpenWrapperEvent.Error)?.error },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        preloadConfig = preloadConfig,
        fillSourceNotifier = fillSourceNotifier,
        sdkAdLoaderFactory = sdkAdLoaderFactory,
        maxConcurrentLoads = maxConcurrentLoads,
        liveSettings = liveSettings
    )

    // The getter reads this backing field, not the manager, so it returns whatever was last
    // assigned here, and assigning null forwards null to the manager as well.
    override var expirationListener: CloudXAdExpirationListener? = null
        set(value) {
            field = value
            fullscreenAdManager.expirationListener = value
        }

    override var listener: CloudXAppOpenListener? = null
        set(value) {
            field = value
            fullscreenAdManager.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()

    override fun load() = fullscreenAdManager.load()

    // Placement and customData may be null and are forwarded unchanged.
    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    override fun destroy() = fullscreenAdManager.destroy()

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }
}
