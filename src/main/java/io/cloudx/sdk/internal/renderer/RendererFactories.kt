package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.vast.VastBidBanner
import io.cloudx.sdk.internal.renderer.vast.VastBidInterstitial

/** The SDK's own renderers for CloudX bids: the inline [banner] and the full-screen [interstitial] VAST player. */
internal class RendererFactories(
    val banner: RendererBannerFactory = RendererBannerFactory(),
    val interstitial: VastBidInterstitial.Companion = VastBidInterstitial,
)

internal class RendererBannerFactory {
    /** A banner adapter for a CloudX bid of [creativeType]; only VAST is rendered inline (native has its own bridge). */
    fun create(
        context: Context,
        adm: String,
        listener: CloudXAdViewAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        adViewSize: CloudXAdViewSize,
        rendererTelemetry: RendererTelemetry,
        adomain: List<String>,
        bidId: String,
        omidInlineVideoEnabled: Boolean,
        inlineVideoMuteEnabled: Boolean,
    ): CloudXAdViewAdapter {
        require(creativeType == CreativeType.VAST) { "No banner renderer for CloudX $creativeType bids" }
        return VastBidBanner(
            context = context,
            adm = adm,
            listener = listener,
            muted = playerConfig?.muted ?: inlineVideoMuteEnabled,
            adViewSize = adViewSize,
            rendererTelemetry = rendererTelemetry,
            omidCreativeInfo = OmidCreativeInfo(bidId, adomain).takeIf { omidInlineVideoEnabled },
        )
    }
}
