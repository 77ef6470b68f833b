package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView

/**
 * A network's native ad: [load] runs on the thread [loadThreadRequirement] asks for and ends in one
 * [CloudXNativeAdapterListener] call; [render] then binds [nativeAd] into a view on the main thread.
 */
abstract class CloudXNativeAdapter : CloudXDestroyable {
    abstract val loadThreadRequirement: CloudXAdapterThreadRequirement

    /** The loaded ad; null until [CloudXNativeAdapterListener.onAdLoaded]. */
    abstract val nativeAd: CloudXNativeAd?

    abstract fun load()

    /** Fills [view]'s slots; the adapter reports the impression and clicks to its listener. */
    abstract fun render(view: CloudXNativeAdView)
}

interface CloudXNativeAdapterListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}

/** What a [CloudXNativeAdapterFactory] builds an adapter from: the bid's markup and the listener. */
class CloudXNativeAdapterParams(
    val adm: String,
    val listener: CloudXNativeAdapterListener,
)

/** Builds a network's [CloudXNativeAdapter] for one bid. */
fun interface CloudXNativeAdapterFactory {
    fun create(params: CloudXNativeAdapterParams): CloudXNativeAdapter
}
