package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/**
 * Cached bid reuse `isStarted`: delegates to [AdapterReadinessRegistry.isStarted].
 */
internal class CachedBidReuseIsStarted(
    private val target: AdapterReadinessRegistry,
) : (AdNetwork) -> Boolean {
    /**
     * Asks whether init has started, not whether it is ready or failed. CloudX's own renderer
     * needs no adapter, so its bids never wait.
     */
    override fun invoke(network: AdNetwork): Boolean = network.toAdapterPackagePrefix() == null || target.isStarted(network)
}
