package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/**
 * The ad factory's `isFailed`: delegates to [AdapterReadinessRegistry.isFailed].
 */
internal class AdFactoryIsFailed(
    private val target: AdapterReadinessRegistry,
) : (AdNetwork) -> Boolean {
    /**
     * Queried live on each call; no result is cached in this wrapper.
     */
    override fun invoke(network: AdNetwork): Boolean = target.isFailed(network)
}
