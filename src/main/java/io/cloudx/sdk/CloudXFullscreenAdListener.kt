package io.cloudx.sdk

/** Hears a [CloudXFullscreenAd]'s load and show on the main thread. */
interface CloudXFullscreenAdListener {
    fun onAdLoaded(ad: CloudXAd)

    fun onAdLoadFailed(adUnitId: String, error: CloudXError)

    /** The network confirmed that [ad] is on screen. */
    fun onAdDisplayed(ad: CloudXAd)

    /** [ad] could not be shown, or did not confirm its display in time. */
    fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError)

    /** [ad] was closed; the ad unit needs a new load for its next show. */
    fun onAdHidden(ad: CloudXAd)

    fun onAdClicked(ad: CloudXAd)
}

interface CloudXInterstitialListener : CloudXFullscreenAdListener

interface CloudXAppOpenListener : CloudXFullscreenAdListener

interface CloudXRewardedListener : CloudXFullscreenAdListener {
    /** The user earned [reward] by watching [ad]. */
    fun onUserRewarded(ad: CloudXAd, reward: CloudXReward)
}
