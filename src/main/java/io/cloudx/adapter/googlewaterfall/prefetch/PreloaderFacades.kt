/*
 * Builds one GmaPreloaderFacade for each of Google's interstitial, rewarded and app-open
 * preloaders. Each is built by passing that preloader's start, availability, poll, per-unit
 * destroy and destroy-all functions as references into a LegacyPreloaderFacade, so callers can
 * drive all three formats through one interface.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.appopen.AppOpenAdPreloader
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.rewarded.RewardedAdPreloader
import io.cloudx.adapter.googlecommon.GmaPreloaderFacade

internal fun interstitialPreloaderFacade(): GmaPreloaderFacade = LegacyPreloaderFacade(
    InterstitialAdPreloader::start,
    InterstitialAdPreloader::isAdAvailable,
    InterstitialAdPreloader::pollAd,
    InterstitialAdPreloader::destroy,
    InterstitialAdPreloader::destroyAll,
)

internal fun rewardedPreloaderFacade(): GmaPreloaderFacade = LegacyPreloaderFacade(
    RewardedAdPreloader::start,
    RewardedAdPreloader::isAdAvailable,
    RewardedAdPreloader::pollAd,
    RewardedAdPreloader::destroy,
    RewardedAdPreloader::destroyAll,
)

internal fun appOpenPreloaderFacade(): GmaPreloaderFacade = LegacyPreloaderFacade(
    AppOpenAdPreloader::start,
    AppOpenAdPreloader::isAdAvailable,
    AppOpenAdPreloader::pollAd,
    AppOpenAdPreloader::destroy,
    AppOpenAdPreloader::destroyAll,
)
