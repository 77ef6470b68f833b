package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

/** The SDK finds this by name and builds a [GoogleWaterfallInterstitialAdapter] per Google interstitial bid. */
internal object InterstitialFactory : CloudXInterstitialAdapterFactory {
    override fun create(params: CloudXFullscreenAdapterParams<CloudXInterstitialAdapterListener>): CloudXInterstitialAdapter =
        GoogleWaterfallInterstitialAdapter(params.adm, params.serverExtras, params.listener, params.logger)
}

/** The SDK finds this by name and builds a [GoogleWaterfallRewardedAdapter] per Google rewarded bid. */
internal object RewardedFactory : CloudXRewardedAdapterFactory {
    override fun create(params: CloudXFullscreenAdapterParams<CloudXRewardedAdapterListener>): CloudXRewardedAdapter =
        GoogleWaterfallRewardedAdapter(params.adm, params.serverExtras, params.listener, params.logger)
}

/** The SDK finds this by name and builds a [GoogleWaterfallAppOpenAdapter] per Google app-open bid. */
internal object AppOpenFactory : CloudXAppOpenAdapterFactory {
    override fun create(params: CloudXFullscreenAdapterParams<CloudXAppOpenAdapterListener>): CloudXAppOpenAdapter =
        GoogleWaterfallAppOpenAdapter(params.adm, params.serverExtras, params.listener, params.logger)
}
