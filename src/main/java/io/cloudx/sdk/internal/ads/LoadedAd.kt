package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/** A loaded [wrapper] with the [ad] it reports and how it was won. */
internal data class LoadedAd<out T>(
    val wrapper: T,
    val ad: CloudXAd,
    val telemetry: AdLoadTelemetry? = null,
    val origin: AdOrigin = AdOrigin.AUCTION,
    val orchestrationId: String? = null,
    val winningBidderWireName: String? = null,
)

/** Where a loaded ad came from. */
internal enum class AdOrigin { AUCTION, CACHED_BID, EXTERNAL_MEDIATOR }

/** The auction context a loaded ad's later events are reported under. */
internal data class AdLoadTelemetry(
    val auction: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val mediatorAttemptPayload: String? = null,
    val backgroundMark: BackgroundMark,
)
