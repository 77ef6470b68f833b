/*
 * Holds the per-format adapter factory maps and builds them for the networks whose adapters were
 * started. For each network and each of the five format names, loadAdapterFactories loads an
 * object named by the network's adapter package prefix plus that name. It keeps the object only if
 * it implements the expected factory interface. A network with no prefix, an absent object or an
 * object of the wrong type is left out of that format's map. So a network can appear in some maps
 * and not in others. The renderer field is left at its default here.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererFactories
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/** The adapter factories of the session's started adapters, by network and format, and the SDK's own [renderer]s for CloudX bids. */
internal class AdapterFactories(
    val banners: Map<AdNetwork, CloudXAdViewAdapterFactory> = emptyMap(),
    val nativeAds: Map<AdNetwork, CloudXNativeAdapterFactory> = emptyMap(),
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory> = emptyMap(),
    val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory> = emptyMap(),
    val appOpenAds: Map<AdNetwork, CloudXAppOpenAdapterFactory> = emptyMap(),
    val renderer: RendererFactories = RendererFactories(),
)

/**
 * Finds each started network's factories as objects in its adapter package (`BannerFactory`,
 * `NativeFactory`, `InterstitialFactory`, `RewardedFactory`, `AppOpenFactory`).
 */
internal fun loadAdapterFactories(networks: List<AdNetwork>, tracker: MetricsTelemetryTracker?): AdapterFactories {
    val logger = CXLogger.forComponent("AdapterFactories")
    /**
     * If the list names a network twice, toMap keeps the last entry for it.
     */
    fun <F> find(name: String, type: Class<F>): Map<AdNetwork, F> = networks.mapNotNull { network ->
        val prefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
        // isInstance guards the cast, so an object of the wrong type is dropped rather than
        // throwing ClassCastException.
        AdapterObjectLoader.load("$prefix$name", logger, tracker)?.takeIf(type::isInstance)?.let { network to type.cast(it) }
    }.toMap()
    return AdapterFactories(
        banners = find("BannerFactory", CloudXAdViewAdapterFactory::class.java),
        nativeAds = find("NativeFactory", CloudXNativeAdapterFactory::class.java),
        interstitials = find("InterstitialFactory", CloudXInterstitialAdapterFactory::class.java),
        rewardedAds = find("RewardedFactory", CloudXRewardedAdapterFactory::class.java),
        appOpenAds = find("AppOpenFactory", CloudXAppOpenAdapterFactory::class.java),
    )
}
