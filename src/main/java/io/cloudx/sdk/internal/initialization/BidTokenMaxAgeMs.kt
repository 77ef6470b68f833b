package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/**
 * Bid token store max age lookup: reads the network's token max age from
 * [BidderConfigReader.tokenMaxAgeMs].
 */
internal class BidTokenMaxAgeMs(
    private val target: BidderConfigReader,
) : (AdNetwork) -> Long {
    /**
     * Milliseconds, read from the reader on every call rather than cached.
     */
    override fun invoke(network: AdNetwork): Long = target.tokenMaxAgeMs(network)
}
