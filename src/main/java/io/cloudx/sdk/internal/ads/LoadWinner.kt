package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlin.time.measureTimedValue
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Waterfall loop through ranked candidates. Constructs adapter, loads ad, returns on first success.
 */
internal suspend fun <T : CloudXDestroyable> CXAdLoader<T>.loadWinner(
  auction: Auction,
  /**
   * Returns true once a replayed saved bid has expired; `null` when no expiry check applies.
   */
  replayExpired: (() -> Boolean)? = null,
  /**
   * Bid outcomes to commit as they are instead of registering new ones for this load.
   */
  frozenBidOutcomes: List<BidOutcome>? = null,
  /**
   * Whether a loaded winner is handed to the cached-bid reuse for later reuse.
   */
  saveWinner: Boolean = true,
): CXResult<LoadedAd<T>> {
  val bids = auction.bids
  if (bids.isEmpty()) return toFailure(CloudXErrorCode.NO_FILL, "No bids to load")

  // Taken once before the loop, so the winner notice covers backgrounding during the whole
  // waterfall.
  val backgroundMark = AppBackgroundLatch.mark()
  var lastError: CloudXError? = null
  // Set once a failed AppLovin waterfall attempt had already started its network request;
  // no further candidate is loaded after that.
  var appLovinRequestStarted = false
  // Candidates that failed to load or were blocked, in waterfall order.
  val failedBids = mutableListOf<Bid>()

  for ((index, bid) in bids.withIndex()) {
    // Cancellation is checked before each candidate, so a cancelled load starts no new adapter.
    currentCoroutineContext().ensureActive()
    val loadBudgetMs = adapterLoadBudgetMs(auction, index)
    val (attempt, adapterLoadElapsed) = measureTimedValue {
      createAndLoadAdapter(auction, bid, loadBudgetMs)
    }
    val result = attempt.result
    // Time spent waiting on the gate is left out, so the reported duration covers the adapter load
    // alone.
    val loadDurationMs = loadDurationExcludingGate(adapterLoadElapsed, attempt.gateWaitMs)
    val error = result.failureOrNull()
    // Budget left after the gate wait is reported together with the load.
    val budgetRemainingMs = remainingLoadBudgetMs(auction, attempt.gateWaitMs, loadBudgetMs)
    trackAdapterLoad(auction, bid, loadDurationMs, error, budgetRemainingMs)

    if (result is CXResult.Success) {
      logger.i("Loaded: ${bid.adNetwork.networkName} (rank=${bid.rank})")
      val loadedWinner = result.value
      // Without a registered gate every loaded ad is allowed and no evaluation runs.
      val verdict = if (adQualityGateProvider.invoke() == null) {
        CloudXAdQualityVerdict.Allowed
      } else {
        evaluateAdQuality(loadedWinner, auction, bid)
      }
      // A blocked ad counts as a failed candidate. It is destroyed and the waterfall moves on to
      // the next bid.
      if (verdict is CloudXAdQualityVerdict.Blocked) {
        logger.i("Ad-quality blocked: ${bid.adNetwork.networkName} (${verdict.reason})")
        AdQualityGateHolder.notifyDestroyed(loadedWinner.wrapper)
        loadedWinner.wrapper.destroy()
        failedBids.add(bid)
        val blockedError = CloudXErrorCode.AD_QUALITY_BLOCKED.toCloudXError(verdict.reason)
        lastError = blockedError
        notifyBidError(auction, bid, blockedError)
        continue
      }
      // An expired replay ends the whole load, not just this candidate: no outcomes are committed
      // and the later candidates are never tried.
      if (replayExpired?.invoke() == true) {
        logger.i("Saved bid expired while loading: ${bid.adNetwork.networkName}")
        AdQualityGateHolder.notifyDestroyed(loadedWinner.wrapper)
        loadedWinner.wrapper.destroy()
        reportBidExpiryLoss(
          eventTelemetryTracker,
          auction.toAuctionContext(),
          auction.auctionPayload,
          bid.bidPayload,
        )
        return toFailure(
          CloudXErrorCode.ADAPTER_AD_EXPIRED,
          "Saved bid expired while loading",
        )
      }
      // Candidates ranked after the winner lose; earlier ones are already in failedBids.
      val losers = bids.drop(index + 1)
      // Given outcomes are committed directly; otherwise outcomes are registered from this load.
      if (frozenBidOutcomes != null) {
        auction.bidOutcomes.setBidOutcomes(auction.auctionId, auction.auctionPayload, frozenBidOutcomes)
      } else {
        val registeredOutcomes = registerBidOutcomes(auction, bid, failedBids, losers)
        if (saveWinner) {
          cachedBidReuse?.onWinnerLoaded(
            adUnitId,
            auction.adUnitName ?: adUnitName,
            adType,
            auction,
            bid,
            registeredOutcomes,
          )
        }
      }
      val telemetry = notifyWinner(auction, bid, backgroundMark)
      notifyLosers(auction, losers)
      return toSuccess(loadedWinner.copy(telemetry = telemetry))
    } else if (result is CXResult.Failure) {
      logger.w("Failed: ${bid.adNetwork.networkName} (rank=${bid.rank}, budget=${loadBudgetMs}ms)")
      lastError = result.error
      failedBids.add(bid)
      notifyBidError(auction, bid, result.error)
      // Once the AppLovin waterfall has put its request on the wire, the remaining
      // candidates are released as losers and not loaded.
      if (bid.adNetwork == AdNetwork.AppLovinWaterfall && attempt.networkRequestStarted) {
        // These candidates are released here, so the loop breaks before reaching them.
        notifyLosers(auction, bids.drop(index + 1))
        appLovinRequestStarted = true
      }
    }
    if (appLovinRequestStarted) break
  }

  // A single candidate, or a stop after the AppLovin request, reports the last underlying error;
  // otherwise all ranked candidates were exhausted and the result is a plain no-fill.
  val single = bids.size == 1
  val trulyEmpty = !single && !appLovinRequestStarted
  val terminal = lastError
  // A lone candidate or an AppLovin stop surfaces its own error; otherwise, or if no error was
  // recorded, the caller gets NO_FILL.
  return if (trulyEmpty || terminal == null) {
    toFailure(CloudXErrorCode.NO_FILL, "No fill - all ${bids.size} candidates failed to load")
  } else {
    toFailure(terminal)
  }
}
