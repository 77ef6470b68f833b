package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A loaded full-screen fill of one format, with that format's event stream [event]: an adapter's
 * or a mediator's. The defaults serve fills that have no bid of their own.
 */
internal interface FullscreenWrapper<E> : TransferableFillWrapper {
    override val bidPayload: String get() = ""
    val isTransferable: Boolean get() = false
    /** Loaded, not destroyed and not past a deadline that is enforced. */
    val isLatchedReady: Boolean
    /** The network's own readiness to show. */
    val isAdapterReady: Boolean
    val isDestroyed: Boolean get() = false
    val viewContext: Context? get() = null
    var adQualityRequest: CloudXAdQualityRequest?
    var adQualityRevoker: ((String) -> Unit)?
    val event: SharedFlow<E>
    val lastErrorEvent: StateFlow<CloudXError?>
    val didStartNetworkRequest: Boolean get() = false
    val deadline: BidDeadline? get() = null

    fun setBidDeadlineEnforcement(enforced: () -> Boolean) = Unit

    fun trackDestroyed(reason: String)

    suspend fun show(activity: Activity, placement: String?, customData: String?)
}

/** What the shared manager hears of a shown ad, whatever its format. */
internal sealed class FullscreenAdEvent(val ad: CloudXAd) {
    class Show(ad: CloudXAd) : FullscreenAdEvent(ad)
    class Click(ad: CloudXAd) : FullscreenAdEvent(ad)
    class Hide(ad: CloudXAd) : FullscreenAdEvent(ad)
    class Impression(ad: CloudXAd) : FullscreenAdEvent(ad)
    class RevenuePaid(ad: CloudXAd) : FullscreenAdEvent(ad)
    class Error(ad: CloudXAd, val error: CloudXError) : FullscreenAdEvent(ad)
}
