package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXNativeAdapterParams
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.createSessionCXAdLoader
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.toCloudXAd

/**
 * The session's loader for one native ad unit: the auction, then a [NativeAdapterWrapper] per bid
 * as the waterfall tries them. CloudX bids with native markup render through the CloudX renderer.
 */
internal fun createNativeCXAdLoader(sdkContext: CXSdkContext, adUnit: Config.AdUnit.Native): CXAdLoader<NativeWrapper> =
    createSessionCXAdLoader(
        sdkContext,
        adUnit,
        AdType.Native,
        pubBidRequestExtras = { emptyMap() },
        hasAdapterFor = { bid -> hasNativeAdapterFor(bid.adNetwork, bid.creativeType) },
    ) { bidContext, tracker ->
        val bid = bidContext.bid
        val ad = bidContext.toCloudXAd(CloudXAdFormat.NATIVE, null)
        val wrapper = NativeAdapterWrapper(
            ad = ad,
            adLifecycleTracker = tracker,
            bidPayload = bidContext.bidPayload,
            deadline = bidDeadline(bidContext.bidReceivedAtElapsedRealtime, bid.effectiveTtl, TimeProviderService()),
        ) { listener ->
            require(hasNativeAdapterFor(bid.adNetwork, bid.creativeType)) { "No native adapter for ${bid.networkNameRaw}" }
            CloudXRendererNativeAdapterFactory().create(CloudXNativeAdapterParams(bid.adm, listener))
        }
        LoadedAd(wrapper, ad)
    }

/** Only CloudX's own native bids have a native adapter: the CloudX renderer. */
private fun hasNativeAdapterFor(network: AdNetwork, creativeType: CreativeType?): Boolean =
    network == AdNetwork.CloudX && creativeType == CreativeType.NATIVE
