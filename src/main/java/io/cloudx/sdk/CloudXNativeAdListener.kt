package io.cloudx.sdk

/** Hears a [CloudXNativeAdLoader]'s ads on the main thread. */
interface CloudXNativeAdListener {
    /** [ad] is loaded; [adView] is null, the app renders the ad with [CloudXNativeAdLoader.render]. */
    fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd)

    fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError)

    fun onNativeAdClicked(ad: CloudXAd)

    /** [ad] passed its bid's deadline before it was rendered; it is released and cannot be rendered. */
    fun onNativeAdExpired(ad: CloudXAd)

    fun onNativeAdClosed(ad: CloudXAd)
}
