package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/**
 * Cached bid reuse `isStarted`: delegates to [AdapterReadinessRegistry.isStarted].
 */
internal class CachedBidReuseIsStarted(
    private val target: AdapterReadinessRegistry,
) : (AdNetwork) -> Boolean {
    /**
     * Asks whether init has started, not whether it is ready or failed.
     */
    override fun invoke(p1: AdNetwork): Boolean = target.isStarted(p1)
}
