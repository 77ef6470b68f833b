/*
 * Declares the app-open wrapper type and the events its fills emit; each event carries the
 * CloudXAd it concerns.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenWrapper

/** A loaded app-open fill: an adapter's or a mediator's. */
internal interface AppOpenWrapper : FullscreenWrapper<AppOpenWrapperEvent>

/**
 * Load, Show, Click, Hide, Impression and RevenuePaid carry only the ad; Error also carries the
 * CloudXError.
 */
internal sealed class AppOpenWrapperEvent(val ad: CloudXAd) {
    class Load(ad: CloudXAd) : AppOpenWrapperEvent(ad)
    class Show(ad: CloudXAd) : AppOpenWrapperEvent(ad)
    class Click(ad: CloudXAd) : AppOpenWrapperEvent(ad)
    class Hide(ad: CloudXAd) : AppOpenWrapperEvent(ad)
    class Impression(ad: CloudXAd) : AppOpenWrapperEvent(ad)
    class RevenuePaid(ad: CloudXAd) : AppOpenWrapperEvent(ad)
    class Error(ad: CloudXAd, val error: CloudXError) : AppOpenWrapperEvent(ad)
}
