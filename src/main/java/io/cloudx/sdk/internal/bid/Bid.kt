package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.renderer.CreativeType
import kotlin.time.Duration

/** The OpenRTB markup type (`mtype`) of a bid. */
internal enum class OpenRtbMarkupType(val code: Int) {
    Banner(1), Video(2), Audio(3), Native(4);

    companion object {
        fun fromCode(code: Int?): OpenRtbMarkupType? = entries.firstOrNull { it.code == code }
    }
}

/**
 * One ranked bid of an auction. [rank] starts at 1 for the best bid; [price] is the revenue of one
 * impression in USD; [bidPayload] is the bid's own JSON, reported with its events.
 */
internal data class Bid(
    val id: String,
    val adNetwork: AdNetwork,
    val networkNameRaw: String,
    val rank: Int,
    val price: Double,
    val adm: String,
    val creativeType: CreativeType?,
    val mtype: OpenRtbMarkupType?,
    val effectiveTtl: Duration,
    val adapterExtras: Map<String, String>,
    val adomain: List<String>,
    val placementId: String?,
    val bidPayload: String,
    val playerConfig: PlayerConfig? = null,
)

/** A bid as one adapter attempt sees it: with its auction and when it was received. */
internal data class BidContext(
    val bid: Bid,
    val adUnitId: String,
    val auctionId: String,
    val auctionPayload: String,
    val bidReceivedAtElapsedRealtime: Long,
    val networkRequestStartGate: NetworkRequestStartGate? = null,
    val mediatorName: String? = null,
) {
    val bidPayload: String get() = bid.bidPayload
}
