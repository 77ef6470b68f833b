package io.cloudx.sdk.internal.ads.banner

import android.view.View
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.AdWrapper
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** One loaded banner or MREC fill (an adapter's or a mediator's) that shows its view in a [CXAdViewContainer]. */
internal interface AdViewWrapper : AdWrapper {
    /** Whether the fill asks that refresh waits while it is displayed (an expanded ad, a video playing). */
    val suspendsRefreshWhileDisplayed: Boolean
    val event: SharedFlow<AdViewWrapperEvent>
    val lastErrorEvent: StateFlow<CloudXError?>
    val didFireImpression: Boolean
    var adQualityRequest: CloudXAdQualityRequest?
    var adQualityRevoker: ((String) -> Unit)?
    val loadedAtUptimeMs: Long

    fun rebindAdViewContainer(container: CXAdViewContainer)

    /** Adds the loaded view to the container, once. */
    fun attachToAdViewContainer()

    /** The container is on screen with the view in it. */
    fun onVisibleInAdViewContainer()

    fun isDestroyed(): Boolean

    fun trackDestroyed(reason: String)

    fun setRefreshSuspensionListener(listener: ((suspended: Boolean) -> Unit)?)
}

/** What a shown banner or MREC fill reports. */
internal sealed class AdViewWrapperEvent(val ad: CloudXAd) {
    class Load(ad: CloudXAd) : AdViewWrapperEvent(ad)
    class Click(ad: CloudXAd) : AdViewWrapperEvent(ad)
    class Expanded(ad: CloudXAd) : AdViewWrapperEvent(ad)
    class Collapsed(ad: CloudXAd) : AdViewWrapperEvent(ad)
    class Impression(ad: CloudXAd) : AdViewWrapperEvent(ad)
    class RevenuePaid(ad: CloudXAd) : AdViewWrapperEvent(ad)
    class Error(ad: CloudXAd, val error: CloudXError) : AdViewWrapperEvent(ad)
}

/** The slot a banner's fills show in. */
internal interface CXAdViewContainer {
    fun onAdd(view: View)
    fun onRemove(view: View)
}
