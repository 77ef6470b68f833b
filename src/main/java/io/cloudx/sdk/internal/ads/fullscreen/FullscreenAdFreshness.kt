package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration

/**
 * The freshness of a loaded ad: a TTL clock started at bid receipt, plus an optional gate
 * ([setEnforcement]) deciding whether an expired ad is rejected on show.
 */
internal class FullscreenAdFreshness(
    private val ttl: Duration = DEFAULT_BID_TTL,
    private val bidReceivedAtElapsedRealtime: Long? = null,
    private val timeProvider: TimeProviderService = TimeProviderService()
) {
    @Volatile
    var deadline: BidDeadline? = null
        private set

    @Volatile
    private var enforcement: (() -> Boolean)? = null

    /**
     * Not expired until markLoaded has set a deadline.
     */
    val isExpired: Boolean get() = deadline?.isExpired() == true

    /**
     * With no enforcement set, or after setEnforcement(null), an expired ad is rejected. The
     * lambda is re-run on every read.
     */
    val isEnforced: Boolean get() = enforcement?.invoke() ?: true

    /** An expired ad is only rejected while [isEnforced]. */
    fun blocksShow(): Boolean = isExpired && isEnforced

    /** Starts the TTL clock — call when the ad object is obtained. */
    fun markLoaded() {
        // Calling again replaces the deadline.
        deadline = bidDeadline(bidReceivedAtElapsedRealtime, ttl, timeProvider)
    }

    /**
     * Null means the show may proceed.
     */
    fun rejectShowIfExpired(): CloudXError? =
        if (blocksShow()) CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError() else null

    fun setEnforcement(enforced: (() -> Boolean)?) {
        enforcement = enforced
    }
}
