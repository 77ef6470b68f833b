package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.TokenStrategy

/**
 * Bid token prefetch strategy lookup: reads the network's [TokenStrategy] from
 * [BidderConfigReader.tokenStrategy].
 */
internal class BidTokenPrefetchStrategy(
    private val target: BidderConfigReader,
) : (AdNetwork) -> TokenStrategy {
    /**
     * Looked up on every call, so config changes apply to the next lookup.
     */
    override fun invoke(network: AdNetwork): TokenStrategy = target.tokenStrategy(network)
}
