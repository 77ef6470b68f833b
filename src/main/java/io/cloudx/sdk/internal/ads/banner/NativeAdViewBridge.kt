/*
 * Adapts a native adapter to the banner adapter contract. load creates the native adapter with a
 * listener that passes impressions, clicks and errors unchanged to the banner listener. When the
 * native ad loads, show builds a CloudXNativeAdView from the compact or MREC layout and reports it
 * as the banner's loaded view. The ad is rendered into that view only when it first attaches to a
 * window. destroy releases the native adapter on the main thread.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.R
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdapterParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.util.ThreadUtils

/**
 * Shows a native bid in a banner slot: the native adapter from [nativeFactory] loads it, and it is
 * rendered, once shown, into the SDK's native-in-banner layout for the slot size.
 */
internal class NativeAdViewBridge(
    private val adViewParams: CloudXAdViewAdapterParams,
    private val nativeFactory: CloudXNativeAdapterFactory,
) : CloudXAdViewAdapter() {
    /**
     * Set before the network start check, so destroy can release the adapter even when the start
     * is refused.
     */
    private var nativeAdapter: CloudXNativeAdapter? = null

    // The native adapter asks for its own load thread; the view is built on the main thread.
    override val loadThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.ANY

    override fun load(params: CloudXAdapterLoadParams) {
        val listener = adViewParams.listener
        val adapter = nativeFactory.create(
            CloudXNativeAdapterParams(adViewParams.adm, object : CloudXNativeAdapterListener {
                // The load is moved to the main thread because show builds views.
                override fun onAdLoaded(extraInfo: Bundle?) = ThreadUtils.runOnMain { show(extraInfo) }
                override fun onAdImpression(extraInfo: Bundle?) = listener.onAdImpression(extraInfo)
                override fun onAdClicked(extraInfo: Bundle?) = listener.onAdClicked(extraInfo)
                override fun onAdError(error: CloudXError, extraInfo: Bundle?) = listener.onAdError(error, extraInfo)
            }),
        )
        nativeAdapter = adapter
        // On a refusal the native adapter is created but never loads, and no error is reported
        // here; the refusal reaches the caller through the gate.
        if (!params.tryStartNetworkRequest()) return
        // The native adapter's load runs on whatever thread its own loadThreadRequirement asks
        // for.
        dispatchAdapterOperation(adapter.loadThreadRequirement, adapter::load)
    }

    private fun show(extraInfo: Bundle?) {
        // After destroy the field is null, so a load posted to the main thread earlier builds
        // nothing.
        val adapter = nativeAdapter ?: return
        // A standard size picks the compact layout, and every other size picks the MREC layout.
        val compact = adViewParams.adViewSize == CloudXAdViewSize.standard
        val binder = CloudXNativeAdViewBinder.Builder(
            if (compact) R.layout.cloudx_native_in_banner_compact else R.layout.cloudx_native_in_banner_mrec,
        )
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setBodyTextViewId(R.id.cloudx_nib_body)
            .setIconImageViewId(R.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
            .build()
        val view = CloudXNativeAdView(adViewParams.context, binder)
        // Rendered once on screen: the native adapter counts its first render as the impression.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The listener removes itself first, so a later reattach does not render again.
                v.removeOnAttachStateChangeListener(this)
                adapter.render(view)
                // Assigned after render, from the adapter's nativeAd.
                view.renderedNativeAd = adapter.nativeAd
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
        // The view is reported before it is attached, and the render waits until the container
        // adds it.
        adViewParams.listener.onAdLoaded(view, extraInfo)
    }

    override fun destroy() {
        // destroy is posted to the main thread, while the field is cleared at once.
        nativeAdapter?.let { ThreadUtils.runOnMain(it::destroy) }
        nativeAdapter = null
    }
}
