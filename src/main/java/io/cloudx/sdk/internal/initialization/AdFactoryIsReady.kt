package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/**
 * The ad factory's `isReady`: delegates to [AdapterReadinessRegistry.isReady].
 */
internal class AdFactoryIsReady(
    private val target: AdapterReadinessRegistry,
) : (AdNetwork) -> Boolean {
    /**
     * Read from the registry at each call, so it tracks later state changes.
     */
    override fun invoke(network: AdNetwork): Boolean = target.isReady(network)
}
