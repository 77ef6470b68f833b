package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.config.Config

/** What the attempts of one orchestrated load delivered, for its selection telemetry. */
internal class OrchestrationOutcome {
    /** Null until the load knows whether a Post Bid ran. */
    @Volatile
    var postBidAttempted: Boolean? = null
    private var attempts = 0
    private var fills = 0
    private var highestRevenue: Double? = null

    @Synchronized
    fun recordAttempt(deliveredAd: Boolean, revenuePerImpressionUsd: Double?) {
        attempts++
        if (!deliveredAd) return
        fills++
        if (revenuePerImpressionUsd != null && revenuePerImpressionUsd > (highestRevenue ?: Double.NEGATIVE_INFINITY)) {
            highestRevenue = revenuePerImpressionUsd
        }
    }

    @Synchronized
    fun summary(): OrchestrationSummary = OrchestrationSummary(attempts, fills, highestRevenue)
}

internal data class OrchestrationSummary(
    val attempts: Int,
    val fills: Int,
    val highestRevenuePerImpressionUsd: Double?,
)

/** A load plan attempt's loaded ad. */
internal data class OrchestratorAdCandidate<T>(
    val attempt: Config.MediatorAttempt,
    val loadedAd: LoadedAd<T>,
)

/**
 * Picks one of a group's candidates: the arbiter service's winner when the config has an arbiter,
 * else the candidate with the highest revenue per impression (the first one on a tie).
 */
internal class OrchestratorCandidateSelector<T>(
    private val arbiterService: () -> ArbiterService? = {
        CXSdk.instanceOrNull?.sdkContext?.sessionServices?.optionalServices?.arbiterService
    },
) {
    suspend fun select(candidates: List<OrchestratorAdCandidate<T>>): OrchestratorAdCandidate<T> {
        val bids = candidates.map { CloudXArbiterBid.cloudX(it.loadedAd.ad) }
        val winner = arbiterService()?.arbitrate(candidates.first().loadedAd.ad.adUnitId, bids)
            ?: highestPlaintextBid(bids)
        return candidates[bids.indexOf(winner).coerceAtLeast(0)]
    }
}
