package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd

/** What a loaded [NativeWrapper]'s adapter reports, with the ad it concerns. */
internal sealed class NativeWrapperEvent(val ad: CloudXAd) {
    class Impression(ad: CloudXAd) : NativeWrapperEvent(ad)
    class Click(ad: CloudXAd) : NativeWrapperEvent(ad)
}
