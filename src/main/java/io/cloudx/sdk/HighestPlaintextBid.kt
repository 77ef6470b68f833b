@file:JvmName("CloudXArbiterBidKt")

package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore

/**
 * This converts CPM to per-impression revenue. For example, a CPM of 2.5 gives 0.0025.
 */
private const val IMPRESSIONS_PER_CPM = 1000.0

/**
 * Picks the bid with the highest plaintext revenue per impression.
 *
 * PubMatic carries CPM and is normalized to impression scale. AdMob and GAM
 * bids without a manual price fall back to the realized price store. Bids
 * with infinite or missing prices cannot win a plaintext comparison.
 */
public fun highestPlaintextBid(
    bids: List<CloudXArbiterBid>,
    realizedPriceStore: RealizedPriceStore? = null
): CloudXArbiterBid? = bids.asSequence()
    .map { bid -> bid to bid.plaintextRevenuePerImpressionUSD(realizedPriceStore) }
    .filter { (_, revenue) -> revenue.isFinite() }
    .maxByOrNull { (_, revenue) -> revenue }
    ?.first

/**
 * Unpriced AdMob/GAM bids and unknown subclasses map to NEGATIVE_INFINITY. The isFinite filter
 * then removes them, so they never win. An empty or all-unpriced list returns null, and on ties
 * maxByOrNull keeps the first bid.
 */
private fun CloudXArbiterBid.plaintextRevenuePerImpressionUSD(
    realizedPriceStore: RealizedPriceStore?
): Double = when (this) {
    is CXArbiterBid -> revenue
    is LevelPlayBid -> revenue
    is PubMaticBid -> price / IMPRESSIONS_PER_CPM
    is CustomBid -> revenuePerImpressionUSD
    is AdMobBid -> manualRevenuePerImpressionUSD
        ?: realizedPriceStore?.get(adUnitId)?.cpm?.div(IMPRESSIONS_PER_CPM)
        ?: Double.NEGATIVE_INFINITY
    is GamBid -> manualRevenuePerImpressionUSD
        ?: realizedPriceStore?.get(adUnitId)?.cpm?.div(IMPRESSIONS_PER_CPM)
        ?: Double.NEGATIVE_INFINITY
    else -> Double.NEGATIVE_INFINITY
}
