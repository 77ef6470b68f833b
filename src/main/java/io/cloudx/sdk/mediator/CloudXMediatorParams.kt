package io.cloudx.sdk.mediator

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewSize

/** What the SDK hands a mediation plug-in: [serverExtras] are the config's data for it. */
interface CloudXMediatorParams {
    val context: Context
    val serverExtras: Bundle
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
    val localExtras: Map<String, Any>
}

/** The plug-in's start: its `initData`, and the listener it reports the outcome to. */
interface CloudXMediatorInitParams : CloudXMediatorParams {
    val testMode: Boolean
    val listener: CloudXMediatorInitListener
}

interface CloudXMediatorInitListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}

/** The user's privacy choices as the app set them; null when not set. */
data class CloudXMediatorPrivacySettings(
    val hasUserConsent: Boolean?,
    val isAgeRestrictedUser: Boolean?,
    val isDoNotSell: Boolean?,
)

interface CloudXMediatorPrivacyParams {
    val context: Context
    val settings: CloudXMediatorPrivacySettings
    val logger: CloudXLogger
}

/** The lowest revenue per impression, in USD, that beats what the SDK already holds. */
data class CloudXMediatorFloor(val revenuePerImpressionUsd: Double)

interface CloudXMediatorLoadParams {
    val floor: CloudXMediatorFloor?
}

interface CloudXMediatorShowParams {
    val activity: Activity
    val placement: String?
    val customData: String?
}

/** One ad of the SDK's ad unit [adUnitId] through the plug-in. */
interface CloudXMediatorAdParams : CloudXMediatorParams {
    val adUnitId: String
}

interface CloudXInterstitialMediatorParams : CloudXMediatorAdParams

interface CloudXRewardedMediatorParams : CloudXMediatorAdParams

interface CloudXAppOpenMediatorParams : CloudXMediatorAdParams

interface CloudXNativeAdMediatorParams : CloudXMediatorAdParams

interface CloudXAdViewMediatorParams : CloudXMediatorAdParams {
    val adViewSize: CloudXAdViewSize
}

interface CloudXAdViewMediatorLoadParams : CloudXMediatorLoadParams {
    val placement: String?
    val customData: String?
}

interface CloudXNativeAdMediatorLoadParams : CloudXAdViewMediatorLoadParams
