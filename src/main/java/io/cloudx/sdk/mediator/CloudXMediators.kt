package io.cloudx.sdk.mediator

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

/**
 * A mediation plug-in, published as the Kotlin `object` `io.cloudx.mediator.<mediatorName>.MediatorFactory`.
 * The SDK initializes it once per session and asks it for one mediator per load plan attempt.
 */
interface CloudXMediatorFactory {
    fun initialize(params: CloudXMediatorInitParams)
    fun updatePrivacy(params: CloudXMediatorPrivacyParams)
    fun createAdView(params: CloudXAdViewMediatorParams): CloudXAdViewMediator
    fun createInterstitial(params: CloudXInterstitialMediatorParams): CloudXInterstitialMediator
    fun createRewarded(params: CloudXRewardedMediatorParams): CloudXRewardedMediator
    fun createAppOpen(params: CloudXAppOpenMediatorParams): CloudXAppOpenMediator
}

/** The ad a mediator filled with: its network and what one impression earns, in USD. */
data class CloudXMediatorAdInfo(
    val format: CloudXAdFormat,
    val networkName: String,
    val networkPlacement: String?,
    val revenue: Double,
    val revenuePrecision: String,
)

/** A banner or MREC mediator: [load] ends in one load call of its [listener]. */
interface CloudXAdViewMediator {
    var listener: CloudXAdViewMediatorListener?
    val loadThreadRequirement: CloudXAdapterThreadRequirement
    fun load(params: CloudXAdViewMediatorLoadParams)
    fun destroy()
}

interface CloudXAdViewMediatorListener {
    fun onAdLoaded(view: View, adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdCollapsed(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdExpanded(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}

/** A full-screen mediator: [load] ends in one load call of its [listener], [show] in a display or a display failure. */
interface CloudXFullscreenMediator<L> {
    var listener: L?
    val loadThreadRequirement: CloudXAdapterThreadRequirement
    val showThreadRequirement: CloudXAdapterThreadRequirement
    fun load(params: CloudXMediatorLoadParams)
    fun show(params: CloudXMediatorShowParams)
    fun isAdReady(): Boolean
    fun destroy()
}

interface CloudXFullscreenMediatorListener {
    fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)
    fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)
    fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}

interface CloudXInterstitialMediatorListener : CloudXFullscreenMediatorListener

interface CloudXAppOpenMediatorListener : CloudXFullscreenMediatorListener

interface CloudXRewardedMediatorListener : CloudXFullscreenMediatorListener {
    fun onUserRewarded(adInfo: CloudXMediatorAdInfo, reward: CloudXReward, extras: Bundle)
}

interface CloudXInterstitialMediator : CloudXFullscreenMediator<CloudXInterstitialMediatorListener>

interface CloudXRewardedMediator : CloudXFullscreenMediator<CloudXRewardedMediatorListener>

interface CloudXAppOpenMediator : CloudXFullscreenMediator<CloudXAppOpenMediatorListener>
