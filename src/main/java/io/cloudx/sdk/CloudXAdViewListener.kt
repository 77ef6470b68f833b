package io.cloudx.sdk

/** Hears a [CloudXAdView]'s ads, on the main thread. */
interface CloudXAdViewListener {
    fun onAdLoaded(ad: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdExpanded(ad: CloudXAd)
    fun onAdCollapsed(ad: CloudXAd)
    fun onAdClicked(ad: CloudXAd)
}
