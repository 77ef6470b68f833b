/*
 * Declares the interstitial wrapper type and the events its fills emit, each carrying the CloudXAd
 * it concerns.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenWrapper

/** A loaded interstitial fill: an adapter's or a mediator's. */
internal interface InterstitialWrapper : FullscreenWrapper<InterstitialWrapperEvent>

/**
 * InterstitialManager maps every subtype except Load to a generic fullscreen event, so a new
 * subtype also needs a branch there; Error alone adds a CloudXError.
 */
internal sealed class InterstitialWrapperEvent(val ad: CloudXAd) {
    class Load(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class Show(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class Click(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class Hide(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class Impression(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class RevenuePaid(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class Error(ad: CloudXAd, val error: CloudXError) : InterstitialWrapperEvent(ad)
}
