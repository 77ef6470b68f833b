package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXRevenuePrecision
import io.cloudx.sdk.internal.bid.BidContext

/** A loaded ad of [adFormat] as the app sees it, shown at [placement] once that is known. */
internal data class CXAd(
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val revenuePrecision: String,
    override val adValues: Map<String, Any?>,
    val adFormat: CloudXAdFormat,
    val placement: String?,
    override val mediatorName: String? = null,
) : CloudXAd

/** The ad a bid makes: its network, placement and price, with the auction and bid payloads as ad values. */
internal fun BidContext.toCloudXAd(adFormat: CloudXAdFormat, placement: String?): CloudXAd = CXAd(
    adUnitId = adUnitId,
    networkName = bid.adNetwork.networkName,
    networkPlacement = bid.placementId,
    // A bid's price is what the impression earns.
    revenue = bid.price,
    revenuePrecision = CloudXRevenuePrecision.EXACT.name.lowercase(),
    adValues = mapOf("auction_payload" to auctionPayload, "bid_payload" to bidPayload),
    adFormat = adFormat,
    placement = placement,
    mediatorName = mediatorName,
)
