package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/**
 * Extras timeout lookup: reads the network's extras timeout from
 * [BidderConfigReader.extrasTimeoutMs].
 */
internal class ExtrasTimeoutMs(
    private val target: BidderConfigReader,
) : (AdNetwork) -> Long {
    /**
     * Milliseconds per network, looked up from the reader on every call.
     */
    override fun invoke(network: AdNetwork): Long = target.extrasTimeoutMs(network)
}
