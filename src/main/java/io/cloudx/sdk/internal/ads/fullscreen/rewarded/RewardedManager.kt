/*
 * Exposes a rewarded ad unit by delegating loading, readiness, showing, cleanup and extra
 * parameters to a FullscreenAdManager built for the rewarded format. Each listener assignment is
 * stored locally and also forwarded to that manager. Wrapper events go through mapEvent, which
 * turns them into shared fullscreen events, except reward events, which go straight to the
 * rewarded listener and yield no shared event.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity

import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Constructor defaults (cache off, zero concurrent loads, preloading off, no live settings or SDK
 * loader factory) are passed unchanged to the manager.
 */
internal class RewardedManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<RewardedWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings)? = null,
    sdkAdLoaderFactory: (() -> AdLoader<RewardedWrapper>)? = null,
) : CloudXRewardedAd {

    // The selector lambdas are only invoked when events arrive, so mapEvent reads the listener
    // current at that moment, not the one present at construction.
    val fullscreenAdManager = FullscreenAdManager(
        tag = "RewardedManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.REWARDED,
        adLoader = adLoader,
        eventSelector = { e -> mapEvent(e) },
        errorSelector = { e -> (e as? RewardedWrapperEvent.Error)?.error },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        fillSourceNotifier = fillSourceNotifier,
        maxConcurrentLoads = maxConcurrentLoads,
        preloadConfig = preloadConfig,
        liveSettings = liveSettings,
        sdkAdLoaderFactory = sdkAdLoaderFactory,
    )

    override var listener: CloudXRewardedListener? = null
        set(value) {
            // The local copy keeps the CloudXRewardedListener type, which mapEvent needs to call
            // onUserRewarded.
            field = value
            fullscreenAdManager.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    override var expirationListener: CloudXAdExpirationListener? = null
        set(value) {
            field = value
            fullscreenAdManager.expirationListener = value
        }

    // Each public operation forwards directly, so its behaviour and return value come from the
    // shared manager.
    override fun load() = fullscreenAdManager.load()

    override fun isAdReady() = fullscreenAdManager.isAdReady()

    override fun show(activity: Activity, placement: String?, customData: String?) =
        fullscreenAdManager.show(activity, placement, customData)

    override fun destroy() = fullscreenAdManager.destroy()

    override fun setExtraParameter(key: String, value: Any?) =
        fullscreenAdManager.setExtraParameter(key, value)

    // Converts one wrapper event per call, keeping its ad, for example Click(ad) becomes
    // FullscreenAdEvent.Click(ad) and Error(ad, error) keeps both. Reward and any unlisted subtype
    // return null, so they produce no shared event.
    internal fun mapEvent(event: RewardedWrapperEvent): FullscreenAdEvent? {
        return when (event) {
            is RewardedWrapperEvent.Show -> FullscreenAdEvent.Show(event.ad)
            is RewardedWrapperEvent.Click -> FullscreenAdEvent.Click(event.ad)
            is RewardedWrapperEvent.Reward -> {
                // Deliver reward callback immediately via the rewarded listener
                listener?.onUserRewarded(event.ad, event.reward)
                null // Reward is handled via the rewarded listener, not the shared listener
            }

            is RewardedWrapperEvent.Hide -> FullscreenAdEvent.Hide(event.ad)
            is RewardedWrapperEvent.Impression -> FullscreenAdEvent.Impression(event.ad)
            is RewardedWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(event.ad)
            is RewardedWrapperEvent.Error -> FullscreenAdEvent.Error(event.ad, event.error)
            else -> null
        }
    }
}
