package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Wrapper around a loaded [NativeAd] together with the loader that produced it and its
 * click / impression callbacks.
 */
internal class GwNativeAd(val ad: NativeAd) {
    /** The loader that produced this creative. */
    var owner: NativeLoader? = null

    /** Click callback. */
    var onClick: (() -> Unit)? = null

    /** Impression callback. */
    var onImpression: (() -> Unit)? = null
}
