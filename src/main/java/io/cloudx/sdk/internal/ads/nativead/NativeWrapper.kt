package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline

import kotlinx.coroutines.flow.SharedFlow

/**
 * A loaded native fill with its bid deadline, load time and event stream. Both partner flags read
 * false unless an implementation overrides them.
 */
internal interface NativeWrapper : TransferableFillWrapper {
    val deadline: BidDeadline
    val loadedAtUptimeMs: Long

    /** Partner-side expiry flag; false unless an implementation overrides it. */
    val isPartnerExpired: Boolean get() = false

    /** Partner-side closed flag; false unless an implementation overrides it. */
    val isPartnerClosed: Boolean get() = false

    // Event stream
    val event: SharedFlow<NativeWrapperEvent>

    val loadedNativeAd: CloudXNativeAd?

    /** Shows the loaded ad in [view]; called on the main thread. */
    fun render(view: CloudXNativeAdView)
}
