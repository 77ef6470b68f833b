/*
 * Loads one ad by running a configured plan of mediator groups in order. Every attempt in a group
 * runs at the same time, and the first group with any success ends the waterfall; when a group has
 * several successes, the injected selector picks one. When the plan has a Post Bid attempt, it
 * runs after the waterfall with the standard winner's revenue as its floor. A Post Bid success
 * replaces the standard candidate, and a Post Bid failure keeps it. An attempt named "cloudx" goes
 * through the CloudX loader, and any other attempt goes through a wrapper from the injected
 * factory. Loaded candidates that are not returned are released by finally blocks at the attempt,
 * group and Post Bid levels. One OrchestrationOutcome per load collects attempt results and the
 * Post Bid flag, and these are reported in a selection or selection-failure event after the start
 * event.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the Orchestrator load plan group by group, selects among same-group
 * successes, optionally runs a Post Bid attempt, releases losing candidates
 * and emits orchestration telemetry.
 */
internal class OrchestratorAdLoader<T : AdWrapper>(
    private val adUnitId: String,
    private val adUnitName: String?,
    private val adType: AdType,
    private val loadPlan: Config.LoadPlan,
    private val cxAdLoader: CXAdLoader<T>,
    private val createMediatorWrapper: (
        attempt: Config.MediatorAttempt,
        lifecycleTracker: MediatorAdLifecycleTracker,
    ) -> CXResult<T>,
    private val createMediatorAdLifecycleTracker: (
        auction: TelemetryAuctionContext,
        configPayload: String?,
        outcome: OrchestrationOutcome,
    ) -> MediatorAdLifecycleTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val selectCandidate: suspend (List<OrchestratorAdCandidate<T>>) -> OrchestratorAdCandidate<T> =
        OrchestratorCandidateSelector<T>()::select,
    private val orchestrationIdProvider: () -> String = ::randomUUID,
    private val loadSnapshotProvider: () -> CXResult<AuctionLoadSnapshot>,
    private val logger: CloudXLogger = CXLogger.forAdUnit(
        tag = "OrchestratorAdLoader",
        adUnitId = adUnitId,
    ),
) : AdLoader<T> {
    /**
     * Written at the end of each load that runs the plan and read by the lastAuctionSnapshot
     * getter, which may run on another thread. Volatile makes the latest write visible there.
     */
    @Volatile
    private var lastWinningBidderWireName: String? = null

    /**
     * The snapshot is taken once per load, so every telemetry event in this load sees the same
     * config payload and ad-unit name.
     */
    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>> =
        load(loadStartTimeMs, orchestrationId = orchestrationId, snapshot = loadSnapshotProvider())

    /**
     * This overload takes the snapshot directly, so a caller can supply a snapshot result,
     * including a failed one, instead of the provider's.
     */
    internal suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        snapshot: CXResult<AuctionLoadSnapshot>,
    ): CXResult<LoadedAd<T>> {
        // Generate an orchestration id when the caller did not supply one.
        val loadOrchestrationId = orchestrationId ?: orchestrationIdProvider()
        // One outcome per load, shared by every attempt in every group and by Post Bid, and
        // summarised by trackSelection or trackCancelledSelection.
        val outcome = OrchestrationOutcome()

        // A load cancelled before this point emits neither the start event nor a selection event.
        currentCoroutineContext().ensureActive()

        // Capture the snapshot's telemetry values, falling back to this
        // loader's ad-unit name.
        val immutableLoadSnapshot = (snapshot as? CXResult.Success)?.value
        // With a failed snapshot, configPayload and loadSnapshot are null and the name comes from
        // the constructor. A successful snapshot whose adUnitName is null also falls back to the
        // constructor name.
        val capturedTelemetry = Captured(
            configPayload = immutableLoadSnapshot?.configPayload,
            adUnitName = immutableLoadSnapshot?.adUnitName ?: adUnitName,
            loadSnapshot = immutableLoadSnapshot,
        )
        // Selection latency is measured on the uptime clock from here, not from loadStartTimeMs.
        val selectionStartMs = timeProvider.uptimeMillis()

        // The start event comes before both rejection checks, so a rejected load still reports a
        // start followed by a selection failure.
        eventTelemetryTracker.trackOrchestrationStart(
            orchestrationId = loadOrchestrationId,
            adUnitId = adUnitId,
            adType = adType.name,
            adUnitName = capturedTelemetry.adUnitName,
            configPayload = capturedTelemetry.configPayload,
        )

        // A failed snapshot is checked before the plan, so when both are bad the snapshot error is
        // the one reported and returned.
        if (snapshot is CXResult.Failure) {
            logger.w("Orchestrator load rejected: ${snapshot.error.message}")
            // The flag is nullable (trackCancelledSelection falls back with ?: false), so it is
            // set to false before reporting.
            outcome.postBidAttempted = false
            trackSelection(
                loadOrchestrationId,
                capturedTelemetry,
                selectionStartMs,
                snapshot,
                outcome,
            )
            return snapshot
        }

        // An empty plan or a group with no mediators fails here with
        // MEDIATOR_INVALID_CONFIGURATION, before any attempt starts.
        validatePlan()?.let { failure ->
            outcome.postBidAttempted = false
            trackSelection(
                loadOrchestrationId,
                capturedTelemetry,
                selectionStartMs,
                failure,
                outcome,
            )
            return failure
        }

        logger.d(
            "Starting Orchestrator load with ${loadPlan.groups.size} standard groups, " +
                "postBid=${loadPlan.postBid?.mediatorName ?: "none"}",
        )

        // Only CancellationException is caught here; trackSelection runs only when loadLegacy
        // returns a result.
        val legacyResult = try {
            loadLegacy(
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = loadOrchestrationId,
                capturedTelemetry = capturedTelemetry,
                outcome = outcome,
            )
        } catch (cancellation: CancellationException) {
            // Report the cancelled selection, then rethrow.
            trackCancelledSelection(
                orchestrationId = loadOrchestrationId,
                capturedTelemetry = capturedTelemetry,
                selectionStartMs = selectionStartMs,
                outcome = outcome,
            )
            // Rethrowing keeps the cancellation visible to the caller's scope instead of turning
            // it into an ordinary result.
            throw cancellation
        }
        trackSelection(
            loadOrchestrationId,
            capturedTelemetry,
            selectionStartMs,
            legacyResult,
            outcome,
        )

        // Only a CloudX win exposes its winning bidder; any other outcome
        // clears the value from a previous load.
        lastWinningBidderWireName = if (
            legacyResult is CXResult.Success &&
            legacyResult.value.attempt.mediatorName == "cloudx"
        ) {
            // This value is read from the CloudX loader's snapshot after this load has completed.
            cxAdLoader.lastAuctionSnapshot.winningBidderWireName
        } else {
            null
        }

        // The candidate's attempt is dropped; the caller gets only the LoadedAd, copied with the
        // orchestration id.
        return when (legacyResult) {
            is CXResult.Success -> {
                // Attach the orchestration id to the returned ad.
                val annotatedLoadedAd = legacyResult.value.loadedAd.copy(
                    orchestrationId = loadOrchestrationId,
                )
                CXResult.Success(annotatedLoadedAd)
            }
            is CXResult.Failure -> legacyResult
        }
    }

    /** Runs the standard waterfall, then the Post Bid attempt when one is configured. */
    private suspend fun loadLegacy(
        loadStartTimeMs: Long,
        orchestrationId: String,
        capturedTelemetry: Captured,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        // The waterfall always runs first. Its result, success or failure, becomes the retained
        // candidate and the floor source for Post Bid.
        val waterfallResult = loadStandardWaterfall(
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = orchestrationId,
            capturedTelemetry = capturedTelemetry,
            outcome = outcome,
        )
        // Without Post Bid, the waterfall result is returned unchanged and the flag is recorded as
        // false.
        val postBid = loadPlan.postBid ?: run {
            outcome.postBidAttempted = false
            return waterfallResult
        }
        return loadPostBid(
            postBid = postBid,
            standardResult = waterfallResult,
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = orchestrationId,
            capturedTelemetry = capturedTelemetry,
            outcome = outcome,
        )
    }

    /**
     * Groups run one after another. The first group that returns a candidate ends the loop, and
     * later groups never start. For example, with three groups, if group 1 fails and group 2
     * succeeds, group 3 is not loaded.
     */
    private suspend fun loadStandardWaterfall(
        loadStartTimeMs: Long,
        orchestrationId: String,
        capturedTelemetry: Captured,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        // Holds one error per failed group, not per attempt, because each group has already
        // collapsed its own attempt errors.
        val failures = mutableListOf<CloudXError>()
        loadPlan.groups.forEachIndexed { groupIndex, group ->
            currentCoroutineContext().ensureActive()
            // Used only for logs, as in "2/3" for the second of three groups.
            val groupNumber = "${groupIndex + 1}/${loadPlan.groups.size}"
            logger.d(
                "Loading Orchestrator group $groupNumber with " +
                    "${group.mediators.size} attempts",
            )
            // A group winner is chosen after every attempt settles.
            val groupResult = loadGroup(
                group = group,
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = orchestrationId,
                capturedTelemetry = capturedTelemetry,
                groupNumber = groupNumber,
                outcome = outcome,
            )
            when (groupResult) {
                is CXResult.Success -> {
                    val candidate = groupResult.value
                    logger.i(
                        "Selected standard mediator=${candidate.attempt.mediatorName}, " +
                            "network=${candidate.loadedAd.ad.networkName}, group=$groupNumber",
                    )
                    // forEachIndexed is inline, so this return leaves loadStandardWaterfall
                    // itself, not just the lambda.
                    return CXResult.Success(candidate)
                }
                is CXResult.Failure -> failures += groupResult.error
            }
        }
        logger.w(
            "Standard Orchestrator waterfall exhausted after ${failures.size} failed groups",
        )
        // One failed group passes its error through unchanged; several failed groups become
        // MEDIATOR_NO_FILL.
        return collapseFailures(failures)
    }

    /**
     * Runs the single Post Bid attempt against the waterfall result. The local selected records
     * which candidate is returned, so the finally block releases the standard candidate only when
     * it loses or when an exception escapes.
     */
    private suspend fun loadPostBid(
        postBid: Config.PostBid,
        standardResult: CXResult<OrchestratorAdCandidate<T>>,
        loadStartTimeMs: Long,
        orchestrationId: String,
        capturedTelemetry: Captured,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val standardCandidate = (standardResult as? CXResult.Success)?.value
        // The floor is null when the waterfall failed, so Post Bid then runs without a floor.
        val floor = standardCandidate?.loadedAd?.ad?.revenue
        val retained = standardCandidate?.attempt?.mediatorName ?: "none"
        var selected: OrchestratorAdCandidate<T>? = null
        // The try covers the whole Post Bid path, so a cancelled or throwing attempt still
        // releases the standard candidate.
        return try {
        logger.d(
            "Loading Post Bid mediator=${postBid.mediatorName}, " +
                "floorRevenuePerImpressionUsd=${floor ?: "none"}, retainedMediator=$retained",
        )

        // Set before the attempt starts, so a cancellation during Post Bid is reported with
        // postBidAttempted true.
        outcome.postBidAttempted = true
        // The floor reaches an external wrapper through AdWrapperLoadParams. For a "cloudx" Post
        // Bid it is used only in attempt telemetry, because the CloudX load call does not take it.
        val postResult = loadAttempt(
            attempt = postBid,
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = orchestrationId,
            capturedTelemetry = capturedTelemetry,
            outcome = outcome,
            floorRevenuePerImpressionUsd = floor,
        )
        when (postResult) {
            is CXResult.Success -> {
                // Recording the Post Bid candidate as selected makes the finally block release the
                // standard candidate.
                selected = postResult.value
                val candidate = postResult.value
                // For example, floor 0.50 and revenue 0.40 differ by 0.10, far more than 0.50 ×
                // 1e-9, so a warning is logged. Revenue 0.4999999999 differs by 1e-10, which is
                // below 5e-10, so nothing is logged. NaN, infinite or negative revenue, and a zero
                // or missing floor, skip the check.
                val ad = candidate.loadedAd.ad
                // A below-floor revenue is only logged; the Post Bid selection
                // is kept. A relative tolerance avoids warnings from rounding.
                if (floor != null &&
                    floor.isFinite() &&
                    floor > 0 &&
                    ad.revenue.isFinite() &&
                    ad.revenue >= 0 &&
                    floor - ad.revenue > floor * NO_BID_FLOOR_TOLERANCE
                ) {
                    logger.w(
                        "Post Bid reported revenue below floor: " +
                            "mediator=${postBid.mediatorName}, " +
                            "network=${ad.networkName}, " +
                            "floorRevenuePerImpressionUsd=$floor, " +
                            "revenuePerImpressionUsd=${ad.revenue}, " +
                            "precision=${ad.revenuePrecision}; keeping Post Bid selection",
                    )
                }
                logger.i(
                    "Selected Post Bid mediator=${postBid.mediatorName}, " +
                        "network=${ad.networkName}, revenue=${ad.revenue}, " +
                        "replacedRetainedCandidate=${standardCandidate != null}",
                )
                // Post Bid wins whenever it loads, even below the floor.
                CXResult.Success(candidate)
            }
            is CXResult.Failure -> {
                logger.w(
                    "Failed Post Bid mediator=${postBid.mediatorName}: " +
                        postResult.error.formattedMessage,
                )
                // A failed Post Bid keeps the standard winner, which is then marked selected so it
                // is not released.
                if (standardCandidate != null) {
                    selected = standardCandidate
                    logger.i(
                        "Retained standard mediator=${standardCandidate.attempt.mediatorName} " +
                            "after Post Bid failure",
                    )
                    CXResult.Success(standardCandidate)
                } else {
                    // standardCandidate is null only when the waterfall failed, so the cast holds.
                    // With two errors in the list, the result is always MEDIATOR_NO_FILL.
                    collapseFailures(
                        listOf((standardResult as CXResult.Failure).error, postResult.error),
                    )
                }
            }
        }
        } finally {
            // Release the standard candidate unless it is the one returned.
            if (standardCandidate !== selected) {
                // The comparison above is by identity. When both values are null, nothing is
                // released.
                standardCandidate?.let { release(it.loadedAd) }
                standardCandidate?.let {
                    logger.d(
                        "Discarded standard mediator=${it.attempt.mediatorName} " +
                            "after Post Bid",
                    )
                }
            }
        }
    }

    /**
     * Loads every mediator of one group concurrently and keeps one success. The selector runs only
     * after all attempts have settled. Any success that is not chosen is released, including when
     * an attempt or the selector throws.
     */
    private suspend fun loadGroup(
        group: Config.LoadGroup,
        loadStartTimeMs: Long,
        orchestrationId: String,
        capturedTelemetry: Captured,
        groupNumber: String,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        // Every successful candidate is tracked so that the losers are
        // released even on cancellation or failure.
        val retainedCandidates = ConcurrentLinkedQueue<OrchestratorAdCandidate<T>>()
        var selected: OrchestratorAdCandidate<T>? = null

        // Losers are released once the group has chosen, or when loading
        // or selection throws.
        try {
        // coroutineScope returns only after all children finish. If one attempt throws, its
        // siblings are cancelled and the scope waits for them before rethrowing, so the queue is
        // complete when the finally block reads it.
        val results = coroutineScope {
            // Fan out to every mediator in the group concurrently.
            group.mediators.map { attempt ->
                async {
                    loadAttempt(
                        attempt = attempt,
                        loadStartTimeMs = loadStartTimeMs,
                        orchestrationId = orchestrationId,
                        capturedTelemetry = capturedTelemetry,
                        outcome = outcome,
                    ).also { result ->
                        if (result is CXResult.Success) {
                            // Added as soon as an attempt succeeds, before awaitAll returns, so a
                            // sibling's failure cannot leave this candidate unreleased.
                            retainedCandidates += result.value
                        }
                    }
                }
            }.awaitAll()
        }
        // awaitAll keeps mediator order, so candidates appear in configured order, not completion
        // order.
        val candidates = results
            .mapNotNull { (it as? CXResult.Success)?.value }
        // Validation forbids empty groups, so an empty list here means every attempt failed. One
        // attempt's error passes through; two or more give MEDIATOR_NO_FILL.
        if (candidates.isEmpty()) {
            val failures = results.mapNotNull { (it as? CXResult.Failure)?.error }
            return collapseFailures(failures)
        }

        // A group with exactly one success selects it directly, without
        // the arbiter.
        val selectedCandidate = if (candidates.size == 1) {
            // A single success skips the selector, so the selector never sees a one-element list.
            candidates.single()
        } else {
            // Several successes are arbitrated by the selector.
            logger.d(
                "Selecting ${candidates.size} candidates with the arbiter for group=$groupNumber",
            )
            // The selector may suspend, and it runs while every candidate is still held.
            selectCandidate(candidates)
        }
        // Matched by identity, so a selector result that is not one of these exact objects selects
        // nothing. The group then fails with MEDIATOR_NO_FILL, and every candidate is released as
        // a loser.
        selected = candidates.firstOrNull { it === selectedCandidate }
        return selected?.let { CXResult.Success(it) } ?: run {
            logger.w(
                "The arbiter did not select a candidate for group=$groupNumber",
            )
            CloudXErrorCode.MEDIATOR_NO_FILL.toFailure(
                "No Orchestrator candidate was selected",
            )
        }
        } finally {
            // On an exception, selected is still null, so every retained candidate is released.
            val losers = retainedCandidates.filter { it !== selected }
            retainedCandidates.clear()
            losers.forEach { release(it.loadedAd) }
            if (losers.isNotEmpty()) {
                logger.d(
                    "Discarded ${losers.size} losing candidates for group=$groupNumber",
                )
            }
        }
    }

    /**
     * Runs one attempt under its optional timeout and records its telemetry exactly once when it
     * settles. The returned candidate is the only one not released here.
     */
    private suspend fun loadAttempt(
        attempt: Config.MediatorAttempt,
        loadStartTimeMs: Long,
        orchestrationId: String,
        capturedTelemetry: Captured,
        outcome: OrchestrationOutcome,
        floorRevenuePerImpressionUsd: Double? = null,
    ): CXResult<OrchestratorAdCandidate<T>> {
        // A null timeout means no time limit. A timeout of zero or less makes withTimeoutOrNull
        // return null at once, giving MEDIATOR_TIMEOUT.
        val timeoutMs = attempt.timeoutMs
        val trackedStartMs = timeProvider.uptimeMillis()
        val attemptContext = mediatorAuctionContext(
            attempt = attempt,
            orchestrationId = orchestrationId,
            capturedTelemetry = capturedTelemetry,
        )
        // Holds a candidate that loaded but was not returned, for example
        // after a timeout, so that the finally block releases it.
        val lateTimedOutCandidate = Ref.ObjectRef<OrchestratorAdCandidate<T>?>()
        try {
            val result = if (timeoutMs == null) {
                loadAttemptResult(
                    attempt = attempt,
                    selectedCandidateHolder = lateTimedOutCandidate,
                    loadStartTimeMs = loadStartTimeMs,
                    orchestrationId = orchestrationId,
                    attemptContext = attemptContext,
                    outcome = outcome,
                    capturedTelemetry = capturedTelemetry,
                    floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
                )
            } else {
                withTimeoutOrNull(timeoutMs) {
                    loadAttemptResult(
                        attempt = attempt,
                        selectedCandidateHolder = lateTimedOutCandidate,
                        loadStartTimeMs = loadStartTimeMs,
                        orchestrationId = orchestrationId,
                        attemptContext = attemptContext,
                        outcome = outcome,
                        capturedTelemetry = capturedTelemetry,
                        floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
                    )
                }
            }
            // A cancelled caller gets the cancellation here, and the holder's candidate, if any,
            // is released by the finally block.
            currentCoroutineContext().ensureActive()
            // result is null only when the timeout expires, giving a message such as "name attempt
            // timed out after 3000ms".
            val attemptResult = result ?: CloudXErrorCode.MEDIATOR_TIMEOUT.toFailure(
                "${attempt.mediatorName} attempt timed out after ${timeoutMs}ms",
            )
            // Timeouts and failures are tracked as well, with latency measured from
            // trackedStartMs, which is taken before the auction context is built.
            trackMediatorAttempt(
                attempt = attempt,
                attemptContext = attemptContext,
                attemptStartMs = trackedStartMs,
                result = attemptResult,
                floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
                outcome = outcome,
            )
            // Only a returned result clears the holder; ownership then passes to the caller.
            if (result != null) {
                lateTimedOutCandidate.element = null
            }
            return attemptResult
        } finally {
            lateTimedOutCandidate.element?.let { release(it.loadedAd) }
        }
    }

    /**
     * Chooses the CloudX path only for the exact, case-sensitive name "cloudx". Every other name
     * goes through an external wrapper. Each successful LoadedAd is paired with its attempt as a
     * candidate.
     */
    private suspend fun loadAttemptResult(
        attempt: Config.MediatorAttempt,
        selectedCandidateHolder: Ref.ObjectRef<OrchestratorAdCandidate<T>?>,
        loadStartTimeMs: Long,
        orchestrationId: String,
        attemptContext: TelemetryAuctionContext,
        outcome: OrchestrationOutcome,
        capturedTelemetry: Captured,
        floorRevenuePerImpressionUsd: Double?,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val loadResult = if (attempt.mediatorName == "cloudx") {
            // The CloudX path receives this attempt's own auction id, the attempt payload, the
            // shared outcome and the captured snapshot, but not the floor.
            cxAdLoader.load(
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = orchestrationId,
                attemptAuctionId = attemptContext.auctionId,
                configPayload = attempt.telemetryPayload,
                outcome = outcome,
                loadSnapshot = capturedTelemetry.loadSnapshot,
            )
        } else {
            executeMediatorAttempt(
                attempt = attempt,
                attemptContext = attemptContext,
                outcome = outcome,
                floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
            )
        }
        val candidateResult = when (loadResult) {
            is CXResult.Success -> CXResult.Success(
                OrchestratorAdCandidate(
                    attempt = attempt,
                    loadedAd = loadResult.value,
                ),
            )
            is CXResult.Failure -> loadResult
        }
        if (candidateResult is CXResult.Success) {
            // Set only on success, so the caller's timeout and cancellation cleanup has nothing to
            // release after a failure.
            selectedCandidateHolder.element = candidateResult.value
        }
        return candidateResult
    }

    /**
     * Builds a lifecycle tracker and a wrapper for an external mediator and loads it. The wrapper
     * is destroyed unless it is returned inside a LoadedAd.
     */
    private suspend fun executeMediatorAttempt(
        attempt: Config.MediatorAttempt,
        attemptContext: TelemetryAuctionContext,
        outcome: OrchestrationOutcome,
        floorRevenuePerImpressionUsd: Double?,
    ): CXResult<LoadedAd<T>> {
        // The tracker is created before the wrapper, so it exists even when wrapper creation
        // fails.
        val wrapperResult = createMediatorWrapper(
            attempt,
            createMediatorAdLifecycleTracker(
                attemptContext,
                attempt.telemetryPayload,
                outcome,
            ),
        )
        // A creation failure is returned at once, and no wrapper exists to destroy.
        if (wrapperResult is CXResult.Failure) return wrapperResult
        val wrapper = (wrapperResult as CXResult.Success).value
        // Stays true on a load failure, an exception or a cancellation, so the finally block
        // destroys the wrapper. Only a success hands the wrapper to the caller.
        var mustDestroyUnpromoted = true
        return try {
            when (
                val loadResult = wrapper.load(
                    params = AdWrapperLoadParams(
                        floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
                    ),
                )
            ) {
                is CXResult.Success -> {
                    // The loaded wrapper is handed over to the caller with
                    // the attempt's auction context as its telemetry.
                    mustDestroyUnpromoted = false
                    // Auction and bid payloads are empty for external mediators. The background
                    // mark is taken when the load completes, and a network name such as "  " is
                    // stored as null.
                    CXResult.Success(
                        LoadedAd(
                            wrapper = wrapper,
                            ad = loadResult.value,
                            telemetry = AdLoadTelemetry(
                                auction = attemptContext.copy(
                                    // A blank reported network is recorded
                                    // as absent.
                                    networkName = loadResult.value.networkName
                                        .takeIf { it.isNotBlank() },
                                ),
                                auctionPayload = "",
                                bidPayload = "",
                                mediatorAttemptPayload = attempt.telemetryPayload,
                                backgroundMark = AppBackgroundLatch.mark(),
                            ),
                            origin = AdOrigin.EXTERNAL_MEDIATOR,
                        ),
                    )
                }
                is CXResult.Failure -> loadResult
            }
        } finally {
            if (mustDestroyUnpromoted) wrapper.destroy()
        }
    }

    /**
     * A new auction id is made for each call, so every attempt, including Post Bid, has its own
     * auction id under the shared orchestration id.
     */
    private fun mediatorAuctionContext(
        attempt: Config.MediatorAttempt,
        orchestrationId: String,
        capturedTelemetry: Captured,
    ) = TelemetryAuctionContext(
        auctionId = randomUUID(),
        adUnitId = adUnitId,
        orchestrationId = orchestrationId,
        adType = adType.name,
        adUnitName = capturedTelemetry.adUnitName,
        mediatorName = attempt.mediatorName,
        configPayload = capturedTelemetry.configPayload,
    )

    /**
     * Adds each settled attempt to the outcome and reports it. When the ad carries telemetry, its
     * auction context and payloads are reported; otherwise the attempt's own context and payload
     * are used.
     */
    private fun trackMediatorAttempt(
        attempt: Config.MediatorAttempt,
        attemptContext: TelemetryAuctionContext,
        attemptStartMs: Long,
        result: CXResult<OrchestratorAdCandidate<T>>,
        floorRevenuePerImpressionUsd: Double?,
        outcome: OrchestrationOutcome,
    ) {
        val candidateLoadedAd = (result as? CXResult.Success)?.value?.loadedAd
        val loadedAd = candidateLoadedAd?.ad
        // Record whether the attempt delivered an ad and its revenue.
        outcome.recordAttempt(
            deliveredAd = candidateLoadedAd != null,
            revenuePerImpressionUsd = loadedAd?.revenue,
        )
        val telemetry = candidateLoadedAd?.telemetry
        // Latency is taken after the load settles, so for a timed-out attempt it covers at least
        // the timeout.
        eventTelemetryTracker.trackMediatorAttempt(
            auction = telemetry?.auction ?: attemptContext,
            auctionPayload = telemetry?.auctionPayload.orEmpty(),
            bidPayload = telemetry?.bidPayload.orEmpty(),
            latencyMs = timeProvider.uptimeMillis() - attemptStartMs,
            revenuePerImpressionUsd = loadedAd?.revenue,
            revenuePrecision = loadedAd?.revenuePrecision,
            floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
            error = (result as? CXResult.Failure)?.error,
            mediatorAttemptPayload = telemetry?.mediatorAttemptPayload
                ?: attempt.telemetryPayload,
        )
    }

    /** @return the failure for an invalid plan, null when valid. */
    private fun validatePlan(): CXResult.Failure? = when {
        // With no groups, even a configured Post Bid is rejected.
        loadPlan.groups.isEmpty() -> invalidPlan(
            "Orchestrator load plan has no groups",
        )

        // Without this check, an empty group would produce no results and fail as MEDIATOR_NO_FILL
        // instead of a configuration error.
        loadPlan.groups.any { it.mediators.isEmpty() } -> invalidPlan(
            "Orchestrator load plan contains an empty group",
        )

        else -> null
    }

    /** Logs the invalid-plan message and returns it as a failure. */
    private fun invalidPlan(message: String): CXResult.Failure {
        logger.e(message)
        return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(
            message,
        )
    }

    /**
     * Exactly one error passes through with its own code. Zero or two or more errors become
     * MEDIATOR_NO_FILL.
     */
    private fun collapseFailures(
        failures: List<CloudXError>,
    ): CXResult.Failure = if (failures.size == 1) {
        failures.single().toFailure()
    } else {
        CloudXErrorCode.MEDIATOR_NO_FILL.toFailure(
            "No mediator produced an ad",
        )
    }

    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot
        get() {
            // The base snapshot comes from the CloudX loader, and only winningBidderWireName is
            // replaced with this loader's value.
            val base = cxAdLoader.lastAuctionSnapshot
            // The CloudX snapshot with the winning bidder of the latest load,
            // null when that load was not won by CloudX.
            return base.copy(winningBidderWireName = lastWinningBidderWireName)
        }

    /**
     * This and the members below forward to the CloudX loader.
     */
    override fun clearAuctionDedup(auctionId: String) = cxAdLoader.clearAuctionDedup(auctionId)

    /**
     * Every internal release goes through here, including losing external-mediator ads.
     */
    override fun release(loadedAd: LoadedAd<out T>) = cxAdLoader.release(loadedAd)

    override fun trackExpiry(
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
    ) = cxAdLoader.trackExpiry(telemetry, source)

    override fun trackExpiryLoss(telemetry: AdLoadTelemetry?) = cxAdLoader.trackExpiryLoss(telemetry)

    override fun trackExpiryMetric(
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
    ) = cxAdLoader.trackExpiryMetric(telemetry, source)

    override fun recordBidderRenderFailure(
        bidder: String?,
        error: CloudXError,
        latencyMs: Long,
    ) = cxAdLoader.recordBidderRenderFailure(bidder, error, latencyMs)

    /**
     * Reports the result of one load. A success reports the winning ad's own auction context and
     * revenue. A failure reports the orchestration id and the captured ad-unit values, because no
     * auction context exists.
     */
    private fun trackSelection(
        orchestrationId: String,
        capturedTelemetry: Captured,
        selectionStartMs: Long,
        result: CXResult<OrchestratorAdCandidate<T>>,
        outcome: OrchestrationOutcome,
    ) {
        // Latency runs from selectionStartMs to this call.
        val durationMs = timeProvider.uptimeMillis() - selectionStartMs
        val summary = outcome.summary()
        when (result) {
            is CXResult.Success -> {
                val candidate = result.value
                // requireNotNull throws IllegalArgumentException when the winning ad has no
                // telemetry. The external-mediator path always sets it.
                val telemetry = requireNotNull(candidate.loadedAd.telemetry)
                eventTelemetryTracker.trackOrchestratorSelection(
                    auction = telemetry.auction,
                    auctionPayload = telemetry.auctionPayload,
                    bidPayload = telemetry.bidPayload,
                    latencyMs = durationMs,
                    mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
                    orchestrationSummary = summary,
                    postBidAttempted = outcome.postBidAttempted,
                    revenuePerImpressionUsd = candidate.loadedAd.ad.revenue,
                )
            }
            is CXResult.Failure -> {
                eventTelemetryTracker.trackOrchestratorSelectionFailure(
                    orchestrationId = orchestrationId,
                    adUnitId = adUnitId,
                    adType = adType.name,
                    adUnitName = capturedTelemetry.adUnitName,
                    error = result.error,
                    latencyMs = durationMs,
                    configPayload = capturedTelemetry.configPayload,
                    orchestrationSummary = summary,
                    postBidAttempted = outcome.postBidAttempted,
                )
            }
        }
    }

    /** Reports a selection failure for a cancelled orchestration. */
    private fun trackCancelledSelection(
        orchestrationId: String,
        capturedTelemetry: Captured,
        selectionStartMs: Long,
        outcome: OrchestrationOutcome,
    ) {
        // A cancellation is reported as LOAD_FAILED with the message "Orchestration cancelled". An
        // unset Post Bid flag is reported as false.
        eventTelemetryTracker.trackOrchestratorSelectionFailure(
            orchestrationId = orchestrationId,
            adUnitId = adUnitId,
            adType = adType.name,
            adUnitName = capturedTelemetry.adUnitName,
            error = CloudXError(
                code = CloudXErrorCode.LOAD_FAILED,
                message = "Orchestration cancelled",
            ),
            latencyMs = timeProvider.uptimeMillis() - selectionStartMs,
            configPayload = capturedTelemetry.configPayload,
            orchestrationSummary = outcome.summary(),
            postBidAttempted = outcome.postBidAttempted ?: false,
        )
    }

    /**
     * Holds the values taken from the snapshot once per load, so attempts in every group and in
     * Post Bid report the same names and payloads.
     */
    private data class Captured(
        val configPayload: String?,
        val adUnitName: String?,
        val loadSnapshot: AuctionLoadSnapshot?,
    )

    private companion object {
        // Relative tolerance for floating-point rounding in the below-floor check.
        const val NO_BID_FLOOR_TOLERANCE = 1e-9
    }

}
