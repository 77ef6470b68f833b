package io.cloudx.sdk.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward

/**
 * A network's full-screen ad: [load] ends in one listener load call ([CloudXFullscreenAdapterListener.onAdLoaded]
 * or [CloudXFullscreenAdapterListener.onAdError]); [show] puts the loaded ad on screen over the activity.
 */
abstract class CloudXFullscreenAdapter : CloudXDestroyable {
    open val loadThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.MAIN
    open val showThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)

    abstract fun show(params: CloudXAdapterShowParams)

    abstract fun isAdReady(): Boolean
}

abstract class CloudXInterstitialAdapter : CloudXFullscreenAdapter()

abstract class CloudXRewardedAdapter : CloudXFullscreenAdapter()

abstract class CloudXAppOpenAdapter : CloudXFullscreenAdapter()

interface CloudXFullscreenAdapterListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
}

interface CloudXInterstitialAdapterListener : CloudXFullscreenAdapterListener

interface CloudXAppOpenAdapterListener : CloudXFullscreenAdapterListener

interface CloudXRewardedAdapterListener : CloudXFullscreenAdapterListener {
    fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle? = null)
}

/** What a show gets: the activity the ad goes over. */
class CloudXAdapterShowParams(val activity: Activity)

/** What a full-screen adapter factory builds an adapter from, for one bid. */
class CloudXFullscreenAdapterParams<L : CloudXFullscreenAdapterListener>(
    val context: Context,
    val adUnitId: String,
    val adm: String,
    val serverExtras: Bundle,
    val listener: L,
    val logger: CloudXLogger,
)

/** Builds a network's interstitial adapter; an adapter package names it `InterstitialFactory`. */
fun interface CloudXInterstitialAdapterFactory {
    fun create(params: CloudXFullscreenAdapterParams<CloudXInterstitialAdapterListener>): CloudXInterstitialAdapter
}

/** Builds a network's rewarded adapter; an adapter package names it `RewardedFactory`. */
fun interface CloudXRewardedAdapterFactory {
    fun create(params: CloudXFullscreenAdapterParams<CloudXRewardedAdapterListener>): CloudXRewardedAdapter
}

/** Builds a network's app-open adapter; an adapter package names it `AppOpenFactory`. */
fun interface CloudXAppOpenAdapterFactory {
    fun create(params: CloudXFullscreenAdapterParams<CloudXAppOpenAdapterListener>): CloudXAppOpenAdapter
}
