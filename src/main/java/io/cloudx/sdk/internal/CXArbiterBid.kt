package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform

/** A CloudX ad entered into the arbiter auction with its signed auction and bid payloads. */
internal class CXArbiterBid(
    val adUnitId: String,
    val networkName: String,
    val placement: String?,
    val revenue: Double,
    val auctionPayloadPEM: String,
    val bidPayloadPEM: String,
    val arbiterAuctionPayloadPEM: String?,
    val arbiterBidPayloadPEM: String?,
    extras: Map<String, String>,
) : CloudXArbiterBid(platform = CloudXArbiterPlatform.CLOUDX, extras = extras)
