package io.cloudx.sdk

/** A full-screen interstitial ad unit ([CloudX.createInterstitialAd]). */
interface CloudXInterstitialAd : CloudXFullscreenAd<CloudXInterstitialListener>

/** A rewarded ad unit ([CloudX.createRewardedAd]); its listener hears the reward. */
interface CloudXRewardedAd : CloudXFullscreenAd<CloudXRewardedListener>

/** An app-open ad unit ([CloudX.createAppOpenAd]), shown as the app comes to the foreground. */
interface CloudXAppOpenAd : CloudXFullscreenAd<CloudXAppOpenListener>
