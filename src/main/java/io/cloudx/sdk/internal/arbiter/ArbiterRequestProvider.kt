/*
 * Turns an ad unit id and its bids into the arbiter request JSON: the SDK block, a payload token
 * and one object per bid. Each bid object gets the common fields first, then fields that depend on
 * its subtype. GAM and AdMob bids without a manual revenue fall back to the realized price store,
 * which is also exposed for the fallback pick by plaintext revenue.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.AdMobBid
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CustomBid
import io.cloudx.sdk.GamBid
import io.cloudx.sdk.LevelPlayBid
import io.cloudx.sdk.PubMaticBid
import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.json.JSONArray
import org.json.JSONObject

/** Builds the arbiter request: the SDK block, the config payload token and every bid as sent. */
internal class ArbiterRequestProvider(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayloadTokenProvider: () -> String,
    val realizedPriceStore: RealizedPriceStore,
) {
    /**
     * The token provider is called on every build, so each request carries its current token.
     */
    fun build(adUnitId: String, bids: List<CloudXArbiterBid>): JSONObject = JSONObject()
        .put("sdk", sdkBlockProvider.sdkBlock())
        .put("configPayload", configPayloadTokenProvider())
        .put("adUnitId", adUnitId)
        .put("bids", JSONArray(bids.map(::bidJson)))

    private fun bidJson(bid: CloudXArbiterBid): JSONObject {
        val json = JSONObject()
            .put("id", bid.id)
            .put("platform", bid.platform.name)
            .put("platformName", bid.platformName)
            .put("extras", JSONObject(bid.extras))
        // org.json drops a key whose value is null, so a GAM or AdMob bid with neither manual nor
        // realized revenue is sent without a revenue field.
        when (bid) {
            is CXArbiterBid -> json.put("adUnitId", bid.adUnitId).put("networkName", bid.networkName)
                .put("placement", bid.placement).put("revenue", bid.revenue)
                .put("auctionPayload", bid.auctionPayloadPEM).put("bidPayload", bid.bidPayloadPEM)
                .put("arbiterAuctionPayload", bid.arbiterAuctionPayloadPEM).put("arbiterBidPayload", bid.arbiterBidPayloadPEM)
            is GamBid -> json.put("adUnitId", bid.adUnitId).put("networkName", bid.networkName)
                .put("revenue", bid.manualRevenuePerImpressionUSD ?: realizedRevenue(bid.adUnitId))
            is AdMobBid -> json.put("adUnitId", bid.adUnitId).put("networkName", bid.networkName)
                .put("revenue", bid.manualRevenuePerImpressionUSD ?: realizedRevenue(bid.adUnitId))
            is PubMaticBid -> json.put("price", bid.price).put("partnerName", bid.partnerName)
            is LevelPlayBid -> json.put("networkName", bid.networkName).put("revenue", bid.revenue).put("precision", bid.precision)
            is CustomBid -> json.put("networkName", bid.networkName).put("revenue", bid.revenuePerImpressionUSD)
                .put("precision", bid.precision.name)
        }
        return json
    }

    /**
     * The store keeps CPM, the price of a thousand impressions, and dividing by 1000 gives the
     * price of one; for example 2.5 becomes 0.0025. The result is null when the store has nothing
     * for the ad unit.
     */
    private fun realizedRevenue(adUnitId: String): Double? = realizedPriceStore.get(adUnitId)?.cpm?.div(1000.0)
}
