/*
 * Carries per-network bidder views as a coroutine context element under its own companion Key,
 * giving code in that context the same lookups and defaults as BidderConfigReader. from maps each
 * configured bidder through hotView into a new map, so answers come from that map rather than the
 * live store.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.BidderHotView
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.hotView
import io.cloudx.sdk.internal.config.TokenStrategy
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class BidderSettings(private val bidders: Map<AdNetwork, BidderHotView>) : AbstractCoroutineContextElement(Key) {

    companion object Key : CoroutineContext.Key<BidderSettings> {
        fun from(config: Config): BidderSettings = BidderSettings(config.bidders.mapValues { (_, bidder) ->
            bidder.hotView()
        })
    }

    /**
     * Equality and hashCode depend only on the map, so elements built from equal bidder views
     * compare equal.
     */
    override fun equals(other: Any?): Boolean = other is BidderSettings && other.bidders == bidders

    fun extrasTimeoutMs(network: AdNetwork): Long =
        bidders[network]?.bidRequestExtrasTimeoutMs ?: 1000L

    override fun hashCode(): Int = bidders.hashCode()

    /**
     * True when the network has an entry, even if that entry's fields are null and the other
     * methods fall back to defaults.
     */
    fun isConfigured(network: AdNetwork): Boolean = network in bidders

    fun tokenMaxAgeMs(network: AdNetwork): Long =
        bidders[network]?.tokenMaxAgeMs ?: 300000L

    fun tokenStrategy(network: AdNetwork): TokenStrategy =
        bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT
}
