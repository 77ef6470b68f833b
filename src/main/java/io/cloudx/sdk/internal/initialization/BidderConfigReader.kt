/*
 * Looks up bidder settings for a network from whichever config the store currently holds, falling
 * back to fixed defaults when the network has no bidder entry or the field is null. Each call
 * re-reads store.current, so answers follow config updates.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.TokenStrategy

// Reads store.current.config.bidders[network] without locking.
internal class BidderConfigReader(private val store: ConfigStore) {

    private fun bidder(network: AdNetwork): Config.Bidder? =
        store.current.config.bidders[network]

    fun extrasTimeoutMs(network: AdNetwork): Long =
        bidder(network)?.bidRequestExtrasTimeoutMs
            ?: 1000L

    /**
     * True only when the current config has a bidder entry for the network.
     */
    fun isConfigured(network: AdNetwork): Boolean =
        bidder(network) != null

    fun tokenMaxAgeMs(network: AdNetwork): Long =
        bidder(network)?.tokenMaxAgeMs
            ?: 300000L

    fun tokenStrategy(network: AdNetwork): TokenStrategy =
        bidder(network)?.tokenStrategy
            ?: TokenStrategy.AFTER_INIT
}
