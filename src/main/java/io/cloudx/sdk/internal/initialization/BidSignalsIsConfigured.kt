/*
 * Lets code that takes a plain (AdNetwork) -> Boolean ask the given BidderConfigReader about a
 * network.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/**
 * Bid signals `isConfigured`: delegates to [BidderConfigReader.isConfigured].
 */
internal class BidSignalsIsConfigured(
    private val target: BidderConfigReader,
) : (AdNetwork) -> Boolean {
    /**
     * No caching here: each call queries the reader anew.
     */
    override fun invoke(network: AdNetwork): Boolean = target.isConfigured(network)
}
