/*
 * Loads CloudX ads for one ad unit. load first tries a saved bid from cachedBidReuse, replayed as
 * a one-bid auction. If that is absent or fails to load, it runs a fresh auction through
 * auctionCoordinator and hands the ranked bids to loadWinner. That waterfall calls back into the
 * helpers below: budget arithmetic, createAndLoadAdapter, ad-quality evaluation, then registering
 * outcomes and reporting the winner and losers. Three pieces of state are shared. lastAuction is
 * written by load and notifyWinner. expiryLossReported dedupes expiry losses per auction. The
 * companion AuctionResults is one instance for every loader in the process.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.ads.cachedbid.toReplayedAuction
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Loads CloudX ads: a saved winner of [cachedBidReuse] when one is fresh, else an auction through
 * [auctionCoordinator], then its ranked bids as a waterfall ([loadWinner]). Each adapter gets
 * [adapterTimeout] ms ([adLoadFallbackTimeoutMillis] for the bids after the first), its wait for
 * the adapter's init included. Its [AuctionResults] are shared by every loader.
 */
internal class CXAdLoader<T : CloudXDestroyable>(
    val adUnitId: String,
    val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator,
    private val adapterTimeout: Int,
    val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val adapterFactoryObtainer: (BidContext) -> LoadedAd<T>,
    private val optimisticLoadingEnabledProvider: () -> Boolean,
    private val networkConfigRevisionProvider: (AdNetwork) -> String?,
    private val currentAdapterReady: (AdNetwork) -> Boolean,
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean,
    private val hasAdapterFor: (Bid) -> Boolean,
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator?,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val adLoadFallbackTimeoutMillis: Int?,
    val cachedBidReuse: CachedBidReuse? = null,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : AdLoader<T> {

    /** The latest auction as the selection and telemetry read it. */
    data class AuctionSnapshot(val auctionId: String?, val winningBidderWireName: String?)

    /** One adapter's load: its result, the time it waited for the adapter's init, and whether it put a request on the wire. */
    internal class AdapterLoadAttempt<T>(
        val result: CXResult<LoadedAd<T>>,
        val gateWaitMs: Long = 0,
        val networkRequestStarted: Boolean = false,
    )

    /**
     * A logger tagged with this ad unit, so replay failures can be traced to it.
     */
    internal val logger: CloudXLogger = CXLogger.forAdUnit(tag = "CXAdLoader", adUnitId = adUnitId)

    /**
     * Read in evaluateAdQuality on each call. A null result there means the ad is allowed without
     * a check.
     */
    internal val adQualityGateProvider: () -> CloudXAdQualityGate? =
        io.cloudx.sdk.internal.ads.adQualityGateProvider(AdQualityGateHolder)

    /**
     * Written by load and notifyWinner and read through lastAuctionSnapshot, possibly on other
     * threads. Volatile publishes each new immutable snapshot whole, so a reader never sees an
     * auction id paired with another auction's bidder.
     */
    @Volatile
    private var lastAuction = AuctionSnapshot(null, null)

    /** Auctions whose expiry loss was reported already. */
    private val expiryLossReported = ConcurrentHashMap.newKeySet<String>()

    /**
     * A standalone load passes no attempt id, so the auction gets a random UUID. It also passes no
     * config override and no snapshot, so the coordinator reads the current config.
     */
    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>> =
        load(loadStartTimeMs, orchestrationId, attemptAuctionId = null, configPayload = null, outcome = null, loadSnapshot = null)

    /**
     * A load as one attempt of an orchestration: the auction gets [attemptAuctionId] and reports
     * [configPayload]. The orchestration's [outcome] records the attempt in OrchestratorAdLoader itself.
     */
    internal suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        attemptAuctionId: String?,
        configPayload: String?,
        outcome: OrchestrationOutcome?,
        loadSnapshot: AuctionLoadSnapshot?,
    ): CXResult<LoadedAd<T>> {
        /**
         * Counted before either path, so replays and failed loads count too. The count is taken
         * before sessionMetricsTracker.toJson() below, so the session data sent with this auction
         * already includes this load.
         */
        sessionMetricsTracker.trackLoad()
        /**
         * A saved bid, if one is held for this ad unit, is turned into a replayed auction with its
         * own outcomes, reusing this coordinator's bidOutcomes.
         */
        val replay = cachedBidReuse?.take(adUnitId)
            ?.toReplayedAuction(adType, auctionCoordinator.bidOutcomes, orchestrationId, timeProvider)
        if (replay != null) {
            val (auction, outcomes) = replay
            // single() throws unless the replayed auction holds exactly one bid.
            val bid = auction.bids.single()
            // The deadline runs from when the bid was first received, not from now. For example, a
            // bid received at 10,000 ms elapsed with a 300 s TTL expires at 310,000 ms, however
            // late it is replayed.
            val deadline = bidDeadline(auction.receivedAtElapsedMs, bid.effectiveTtl, timeProvider)
            // The replay is loaded with saveWinner = false and with the outcomes stored alongside
            // the saved bid.
            val replayed = loadWinner(auction, deadline::isExpired, outcomes, saveWinner = false)
            // A successful replay is marked CACHED_BID and lastAuction is not changed. A failure
            // is only logged, and the load falls through to a fresh auction.
            if (replayed is CXResult.Success) return replayed.value.copy(origin = AdOrigin.CACHED_BID).toSuccess()
            logger.i("Saved bid not reused: ${replayed.failureOrNull()?.formattedMessage}")
        }
        /**
         * An orchestration's attempt id is used when given, otherwise a random one. Any auction
         * failure, NO_FILL included, is returned without touching lastAuction.
         */
        val auction = when (
            val result = auctionCoordinator.auction(
                attemptAuctionId ?: randomUUID(),
                orchestrationId,
                configPayload,
                loadSnapshot,
                sessionMetricsTracker.toJson(),
            )
        ) {
            is CXResult.Failure -> return result
            is CXResult.Success -> result.value
        }
        /**
         * The bidder is unknown until the waterfall has a winner. notifyWinner then replaces this
         * snapshot with one that names it.
         */
        lastAuction = AuctionSnapshot(auction.auctionId, null)
        return loadWinner(auction)
    }

    override val lastAuctionSnapshot: AuctionSnapshot get() = lastAuction

    /**
     * After this, a later expiry under the same auction id is reported as a loss again.
     */
    override fun clearAuctionDedup(auctionId: String) {
        expiryLossReported.remove(auctionId)
    }

    /**
     * The quality gate holder is told before the wrapper is destroyed.
     */
    override fun release(loadedAd: LoadedAd<out T>) {
        AdQualityGateHolder.notifyDestroyed(loadedAd.wrapper)
        loadedAd.wrapper.destroy()
    }

    /**
     * The expiry metric is tracked on every call. The loss, by contrast, is reported only once per
     * auction.
     */
    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        trackExpiryMetric(telemetry, source)
        trackExpiryLoss(telemetry)
    }

    /** Reports the expired bid as lost, once per auction until [clearAuctionDedup]. */
    override fun trackExpiryLoss(telemetry: AdLoadTelemetry?) {
        // Set.add returns false when the id is already present, so a second expiry of the same
        // auction reports no loss. Null telemetry reports nothing.
        if (telemetry == null || !expiryLossReported.add(telemetry.auction.auctionId)) return
        reportBidExpiryLoss(eventTelemetryTracker, telemetry.auction, telemetry.auctionPayload, telemetry.bidPayload)
    }

    override fun trackExpiryMetric(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        // The metric has no dedup. Null telemetry still tracks it, with a null auction and an
        // empty bid payload.
        metricsTelemetryTracker.track(TelemetryMetric.AdExpired(telemetry?.auction, telemetry?.bidPayload.orEmpty(), source))
    }

    /**
     * The bidder may be null when the failing bidder is not known. The latency is reported as
     * given.
     */
    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) {
        eventTelemetryTracker.trackAdEvent(
            "render_failure",
            mapOf(
                "adUnitId" to adUnitId,
                "adType" to adType.name,
                "networkName" to bidder,
                "errorCode" to error.code.code,
                "errorMessage" to error.message,
                "latencyMs" to latencyMs,
            ),
        )
    }

    // The waterfall's steps (LoadWinner.kt).

    /** The first bid gets the adapter timeout, the later ones the fallback timeout when the ad unit sets one. */
    internal fun adapterLoadBudgetMs(auction: Auction, index: Int): Long =
        (adLoadFallbackTimeoutMillis.takeIf { index > 0 } ?: adapterTimeout).toLong()

    /**
     * Removes the time spent waiting for adapter init, clamped at zero. For example, 1,800 ms
     * elapsed with a 500 ms init wait gives 1,300.
     */
    internal fun loadDurationExcludingGate(elapsed: Duration, gateWaitMs: Long): Long =
        (elapsed.inWholeMilliseconds - gateWaitMs).coerceAtLeast(0)

    /**
     * The part of the budget left after the init wait. For example, a 3,000 ms budget with a 1,200
     * ms wait leaves 1,800, and a wait that timed out leaves 0.
     */
    internal fun remainingLoadBudgetMs(auction: Auction, gateWaitMs: Long, loadBudgetMs: Long): Long =
        (loadBudgetMs - gateWaitMs).coerceAtLeast(0)

    /**
     * Builds [bid]'s adapter and loads it within [loadBudgetMs]. Unless the adapter is ready (or
     * loads are optimistic) its init is awaited first, within the same budget. A failed or late
     * adapter is destroyed.
     */
    internal suspend fun createAndLoadAdapter(auction: Auction, bid: Bid, loadBudgetMs: Long): AdapterLoadAttempt<T> {
        val network = bid.adNetwork
        // Once the session has ended, no adapter is built. A null coordinator skips this check.
        if (waterfallStartCoordinator?.isValid == false) {
            return AdapterLoadAttempt(CloudXErrorCode.LOAD_FAILED.toFailure("The SDK session has ended"))
        }
        // A bid with no adapter, or whose adapter's init has failed, is refused at once without
        // waiting.
        if (!hasAdapterFor(bid) || currentAdapterInitFailed(network)) {
            return AdapterLoadAttempt(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure("No adapter for ${network.networkName}"))
        }
        var gateWaitMs = 0L
        // The init wait happens only when the adapter is not ready and optimistic loading is off.
        // With optimistic loading on, the load starts while init may still be running.
        if (!currentAdapterReady(network) && !optimisticLoadingEnabledProvider()) {
            val outcome = withTimeoutOrNull(loadBudgetMs) { awaitAdapterInitConcluded(network) }
            // When the wait times out, the whole budget counts as gate wait, so no time would
            // remain for the load itself.
            gateWaitMs = outcome?.elapsedMs ?: loadBudgetMs
            if (outcome == null || outcome.failed) {
                return AdapterLoadAttempt(
                    CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure("${network.networkName} adapter did not initialize"),
                    gateWaitMs,
                )
            }
        }
        // A new gate for each attempt, passed in through BidContext. The adapter uses it to mark
        // when its network request starts.
        val gate = NetworkRequestStartGate()
        val bidContext = BidContext(bid, adUnitId, auction.auctionId, auction.auctionPayload, auction.receivedAtElapsedMs, gate, auction.mediatorName)
        // Kept outside the try so that the wrapper built by the factory can still be destroyed if
        // the load is cancelled or fails.
        var loaded: LoadedAd<T>? = null
        val result: CXResult<LoadedAd<T>> = try {
            val created = adapterFactoryObtainer(bidContext).also { loaded = it }
            // For example, a 2,000 ms budget after a 700 ms init wait leaves 1,300 ms for the
            // adapter's load.
            val budgetMs = remainingLoadBudgetMs(auction, gateWaitMs, loadBudgetMs)
            // withTimeoutOrNull returns null on timeout, including at once when the budget is 0.
            // On success the wrapper is kept with the ad that the load reported.
            when (val load = withTimeoutOrNull(budgetMs) { loadAdapterLoadResult(created.wrapper as AdWrapper) }) {
                null -> CloudXErrorCode.LOAD_FAILED.toFailure("${network.networkName} load timed out after ${budgetMs}ms")
                is CXResult.Failure -> load
                is CXResult.Success -> created.copy(ad = load.value).toSuccess()
            }
        } catch (e: CancellationException) {
            loaded?.wrapper?.destroy()
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a failed result. Cleanup happens in the failure branch
            // below.
            e.toCloudXError().toFailure()
        }
        if (result is CXResult.Failure) {
            // The gate is closed before the wrapper is destroyed, so an adapter still running
            // refuses to start its request from then on.
            gate.close()
            loaded?.wrapper?.destroy()
        }
        // didStart tells whether the adapter had put its request on the wire, even for a failed
        // attempt.
        return AdapterLoadAttempt(result, gateWaitMs, gate.didStart)
    }

    internal fun trackAdapterLoad(auction: Auction, bid: Bid, durationMs: Long, error: CloudXError?, budgetRemainingMs: Long) {
        // The network config revision comes from the initial config, so it names the config the
        // adapters were set up with.
        trackBidEvent(
            "adapter_load",
            auction,
            bid,
            "latencyMs" to durationMs,
            "budgetRemainingMs" to budgetRemainingMs,
            "networkConfigRevision" to networkConfigRevisionProvider(bid.adNetwork),
            "errorCode" to error?.code?.code,
            "errorMessage" to error?.message,
        )
    }

    /** The ad-quality gate's verdict on the loaded ad; allowed when no gate is registered. */
    internal suspend fun evaluateAdQuality(loadedAd: LoadedAd<T>, auction: Auction, bid: Bid): CloudXAdQualityVerdict {
        // With no gate registered, every ad is allowed.
        val gate = adQualityGateProvider() ?: return CloudXAdQualityVerdict.Allowed
        val request = CloudXAdQualityRequest(loadedAd.ad, adType.toCloudXAdFormat(), bid.adm, bid.adomain)
        return io.cloudx.sdk.internal.ads.evaluateAdQuality(gate, request)
    }

    internal fun notifyBidError(auction: Auction, bid: Bid, error: CloudXError) {
        trackBidEvent("bid_error", auction, bid, "errorCode" to error.code.code, "errorMessage" to error.message)
    }

    /** Commits this load's outcomes for the next bid request and returns them. */
    internal fun registerBidOutcomes(auction: Auction, winner: Bid, failed: List<Bid>, losers: List<Bid>): List<BidOutcome> {
        // The order is errors, then the winner, then the losers. For example, failed [b1], winner
        // b2 and losers [b3, b4] give ERROR b1, WIN b2, LOSS b3, LOSS b4.
        fun Bid.outcome(result: BidOutcome.Result) = BidOutcome(id, networkNameRaw, rank, result)
        val outcomes = failed.map { it.outcome(BidOutcome.Result.ERROR) } +
            winner.outcome(BidOutcome.Result.WIN) +
            losers.map { it.outcome(BidOutcome.Result.LOSS) }
        // Stored under this auction's id and payload. The coordinator's next bid request sends
        // them as "prevAuction".
        auction.bidOutcomes.setBidOutcomes(auction.auctionId, auction.auctionPayload, outcomes)
        return outcomes
    }

    /** Reports the win; revenue records of the ad unit are attributed to this auction from now on. */
    internal fun notifyWinner(auction: Auction, bid: Bid, backgroundMark: BackgroundMark): AdLoadTelemetry {
        // lastAuction now names the winning bidder alongside the auction id.
        lastAuction = AuctionSnapshot(auction.auctionId, bid.networkNameRaw)
        // This overwrites the payload of any earlier win for this ad unit in the shared results.
        getAuctionResults().record(adUnitId, auction.auctionPayload)
        // The revenue is the per-impression price, already divided from the CPM.
        trackBidEvent("bid_win", auction, bid, "revenue" to bid.price)
        return AdLoadTelemetry(
            auction = auction.toAuctionContext().copy(networkName = bid.networkNameRaw),
            auctionPayload = auction.auctionPayload,
            bidPayload = bid.bidPayload,
            backgroundMark = backgroundMark,
        )
    }

    internal fun notifyLosers(auction: Auction, losers: List<Bid>) {
        // One bid_loss event for each losing bid, in list order.
        losers.forEach { trackBidEvent("bid_loss", auction, it) }
    }

    private fun trackBidEvent(event: String, auction: Auction, bid: Bid, vararg fields: Pair<String, Any?>) {
        val context = auction.toAuctionContext().copy(networkName = bid.networkNameRaw)
        // Each event carries the auction context with this bid's network, both payloads, the
        // caller's extra fields and finally the bid's rank.
        eventTelemetryTracker.trackAdEvent(event, context.toEventFields(auction.auctionPayload, bid.bidPayload) + fields + ("rank" to bid.rank))
    }

    companion object {
        /**
         * A single instance for the process, shared by loaders of every ad unit and keyed by ad
         * unit id.
         */
        private val auctionResults = AuctionResults()

        fun getAuctionResults(): AuctionResults = auctionResults
    }
}
