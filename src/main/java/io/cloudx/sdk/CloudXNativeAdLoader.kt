package io.cloudx.sdk

/**
 * Loads native ads of one ad unit ([CloudX.createNativeAdLoader]) and renders them into
 * [CloudXNativeAdView]s. Each loaded ad is held until it is rendered and later destroyed.
 */
interface CloudXNativeAdLoader : CloudXDestroyable {
    fun setNativeAdListener(listener: CloudXNativeAdListener?)

    fun setRevenueListener(listener: CloudXAdRevenueListener?)

    /** Loads one ad; the listener hears [CloudXNativeAdListener.onNativeAdLoaded] or the failure. */
    fun loadAd()

    /** Shows a loaded [ad] in [view]; its first render counts as its impression. */
    fun render(view: CloudXNativeAdView, ad: CloudXAd)

    /** Releases [ad]. */
    fun destroy(ad: CloudXAd)

    /** Releases every ad of this loader and stops its loads. */
    override fun destroy()
}
