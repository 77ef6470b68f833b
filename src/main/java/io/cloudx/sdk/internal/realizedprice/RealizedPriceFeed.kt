package io.cloudx.sdk.internal.realizedprice

/** Feeds impressions' realized prices into the [RealizedPriceStore]. */
internal class RealizedPriceFeed(private val store: RealizedPriceStore) {
    /** An impression of [adUnitId] that earned [revenuePerImpressionUsd]; the store keeps it as a CPM. */
    fun onImpression(adUnitId: String, revenuePerImpressionUsd: Double) {
        store.record(adUnitId, revenuePerImpressionUsd * 1000.0)
    }
}
