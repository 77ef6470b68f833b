package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse

/**
 * Stop callback registered by `InitializationService.startCachedBidReuse`: runs
 * [CachedBidReuse.stop] on the [CachedBidReuse] fixed at construction.
 */
internal class StartCachedBidReuseStop(
    private val target: CachedBidReuse,
) : () -> Unit {
    /**
     * Holds no state, so every invocation reaches stop on the same CachedBidReuse instance.
     */
    override fun invoke() = target.stop()
}
