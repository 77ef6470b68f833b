package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.CXLogger

/**
 * Races bids in the arbiter auction: the arbiter endpoint names the winner; when it cannot be
 * asked or names no bid of the race, the bid with the highest plaintext revenue wins.
 */
internal class ArbiterService(
    private val appKey: String,
    private val api: ArbiterApi,
    private val requestProvider: ArbiterRequestProvider,
) {
    private val logger = CXLogger.forComponent("ArbiterService")

    suspend fun arbitrate(adUnitId: String, bids: List<CloudXArbiterBid>): CloudXArbiterBid? {
        if (bids.isEmpty()) return null
        val winnerId = api.winnerId(appKey, requestProvider.build(adUnitId, bids))
        return bids.firstOrNull { it.id == winnerId } ?: run {
            logger.w("Arbiter named no winner for $adUnitId; picking by plaintext revenue")
            highestPlaintextBid(bids, requestProvider.realizedPriceStore)
        }
    }
}
