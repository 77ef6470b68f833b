package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenProvider

/**
 * Where init installs bid-token collection: the adapters' token [providers] and the session's
 * [collector]. Until both are there, [collectBidToken] fails instead of collecting.
 */
internal class BidTokenWiringSeam {
    @Volatile var providers: Map<AdNetwork, BidTokenProvider> = emptyMap()
    @Volatile var collector: BidTokenCollectionCoalescer? = null
}
