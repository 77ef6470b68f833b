package io.cloudx.sdk.internal.realizedprice

import java.util.concurrent.ConcurrentHashMap

/** The price last realized by an impression of an ad unit. */
class RealizedPrice(val cpm: Double)

/** The last realized price per ad unit, which prices bids that carry none. */
class RealizedPriceStore {
    private val prices = ConcurrentHashMap<String, RealizedPrice>()

    fun get(adUnitId: String): RealizedPrice? = prices[adUnitId]

    /** Records an impression's realized [cpm]; non-finite or negative values are ignored. */
    fun record(adUnitId: String, cpm: Double) {
        if (cpm.isFinite() && cpm >= 0.0) prices[adUnitId] = RealizedPrice(cpm)
    }
}
