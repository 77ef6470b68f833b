package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single-writer config state: an atomic ordered apply + a readable current snapshot.
 * When both the current snapshot and the candidate carry a revision, they are ordered by
 * revision; otherwise by the elapsed-realtime fetch time.
 *
 * @param[initialRevision] persisted identity of [initialConfig]; a zero revision is treated as absent.
 */
internal class ConfigStore(
    initialConfig: Config,
    initialRevision: ConfigRevision? = initialConfig.configRevision,
    private val telemetry: ConfigApplyTelemetry = ConfigApplyTelemetry.None,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val localApplyFlag: () -> Boolean = ::localInSessionConfigApplyFlag,
) {

    private val logger: CloudXLogger = CXLogger.forComponent("ConfigStore")

    // The initial config had in-session apply enabled, but it is now switched off:
    // post-init applies are rejected.
    private val applyStopped: Boolean
        get() = initial.config.inSessionConfigApplyEnabled == true &&
                !inSessionConfigApplyEnabled

    /** Serializes every state transition (order check + commit). */
    private val mutex = Mutex()

    /**
     * Per network not present in the initial config, the first init_data ever seen;
     * never overwritten by a later apply.
     */
    private val firstSeenInitData = mutableMapOf<AdNetwork, Bundle>()

    /** The snapshot built from the config the store was constructed with. */
    val initial: ConfigSnapshot = ConfigSnapshot(
        generation = 1,
        // A zero revision is the same as no revision at all.
        revision = initialRevision?.takeUnless { it.isZero },
        fetchedAt = timeProvider.currentTime(),
        config = initialConfig,
        source = ApplySource.Init,
        fetchedAtElapsedRealtimeMs = timeProvider.elapsedRealtime(),
    )

    /** Emits every committed snapshot; not on [ApplyResult.NoOp] / [ApplyResult.Rejected]. */
    private val _snapshots = MutableStateFlow(initial)
    val snapshots: StateFlow<ConfigSnapshot> = _snapshots.asStateFlow()

    /**
     * Server-driven switch, seeded from the initial config and turned off by a non-Init
     * candidate that explicitly disables it. Written under the mutex, read lock-free.
     */
    @Volatile
    private var serverApplySwitch = initial.config.inSessionConfigApplyEnabled == true

    /** The server switch OR the local [localApplyFlag], recomputed on every read. */
    val inSessionConfigApplyEnabled: Boolean
        get() = serverApplySwitch || localApplyFlag()

    /**
     * Applied outcomes from non-Init sources, held until [reportAppliedThrough] reaches
     * their generation.
     */
    private val pendingApplied = ArrayDeque<PendingApplied>()

    private class PendingApplied(
        val source: ApplySource,
        val result: ApplyResult.Applied,
        val snapshot: ConfigSnapshot,
    )

    /** The currently served snapshot. */
    val current: ConfigSnapshot
        get() = _snapshots.value

    /**
     * Applies [candidate] if it orders as newer than the current snapshot, atomically under
     * the state mutex, including the store write. Telemetry runs after the lock is released.
     *
     * @param[fetchedAtMs] wall-clock time the config was fetched.
     * @param[fetchedAtElapsedRealtimeMs] elapsed-realtime the config was fetched; used for ordering
     *   when either side lacks a revision.
     */
    suspend fun apply(
        candidate: Config,
        revision: ConfigRevision?,
        source: ApplySource,
        fetchedAtMs: Long = timeProvider.currentTime(),
        fetchedAtElapsedRealtimeMs: Long = timeProvider.elapsedRealtime(),
    ): ApplyResult {
        // The order check and the commit share one lock, so two concurrent applies can never both
        // compare against the same snapshot and both commit.
        val (result, snapshot) = mutex.withLock {
            val current = _snapshots.value
            when {
                // Post-init applies are rejected once apply has been stopped.
                source != ApplySource.Init && applyStopped -> {
                    ApplyResult.Rejected(REASON_APPLY_STOPPED) to current
                }

                else -> when (val order = order(current, revision, fetchedAtElapsedRealtimeMs)) {
                    // Same content as the current snapshot: nothing changes.
                    is Order.Same -> {
                        ApplyResult.NoOp to current
                    }

                    // Older than the current snapshot.
                    is Order.Older -> {
                        ApplyResult.Rejected(order.reason) to current
                    }

                    Order.Newer -> {
                        // A candidate without its own switch inherits the current one.
                        val advanced = if (candidate.inSessionConfigApplyEnabled != null) {
                            candidate
                        } else {
                            candidate.copy(inSessionConfigApplyEnabled = current.config.inSessionConfigApplyEnabled)
                        }
                        // Remember the first init_data of networks the initial config didn't have.
                        advanced.bidders.forEach { (network, params) ->
                            if (network !in initial.config.bidders) {
                                // getOrPut keeps the first params seen; later applies for that
                                // network never replace them.
                                firstSeenInitData.getOrPut(network) { params.initData }
                            }
                        }
                        val allowed = ConfigFieldPolicy.pinCold(initial.config, advanced, firstSeenInitData)
                        // Generations count up from 1 for the initial snapshot, so the first
                        // applied candidate gets 2.
                        val snapshot = ConfigSnapshot(
                            generation = current.generation + 1,
                            revision = revision?.takeUnless { it.isZero },
                            fetchedAt = fetchedAtMs,
                            config = allowed,
                            source = source,
                            fetchedAtElapsedRealtimeMs = fetchedAtElapsedRealtimeMs,
                        )
                        // The diff is taken against the config before pinCold, not against what
                        // pinCold allowed.
                        val outcome = ApplyResult.Applied(diff = ConfigFieldPolicy.diff(current.config, advanced))
                        // Non-Init outcomes are reported once a served exchange reaches this
                        // generation; registered before the snapshot is published.
                        if (source != ApplySource.Init && inSessionConfigApplyEnabled) {
                            // Entries are added under the mutex in generation order;
                            // reportAppliedThrough relies on that order to stop at the first later
                            // entry.
                            synchronized(pendingApplied) {
                                pendingApplied.addLast(PendingApplied(source, outcome, snapshot))
                            }
                        }
                        // A non-Init candidate that explicitly disables the switch turns the server switch off.
                        if (source != ApplySource.Init && candidate.inSessionConfigApplyEnabled == false) {
                            // With the local flag off and the initial config enabled, this makes
                            // applyStopped true, and later non-Init applies are rejected.
                            serverApplySwitch = false
                        }
                        // Published last, after the pending entry, so a report triggered by the
                        // new snapshot can find it.
                        _snapshots.value = snapshot
                        outcome to snapshot
                    }
                }
            }
        }
        logger.i("apply(source=${source.wireName}) -> ${result.wireName} (generation=${snapshot.generation}, revision=${snapshot.revision})")
        // Non-Init applied outcomes are deferred to [pendingApplied]; everything else is
        // reported now, only while in-session apply is enabled.
        if ((result !is ApplyResult.Applied || source == ApplySource.Init) && inSessionConfigApplyEnabled) {
            // Telemetry runs outside the mutex so a slow sink does not hold up the next apply.
            telemetry.onApplyResult(source, result, snapshot)
        }
        return result
    }

    /** Drops all outcomes still waiting for a served exchange. */
    fun discardPendingApplied() = synchronized(pendingApplied) { pendingApplied.clear() }

    /**
     * Acceptance path for externally received configs: a candidate missing bidders, an auction
     * endpoint or ad units is rejected, leaves the current snapshot untouched and is reported
     * to telemetry. Otherwise delegates to [apply].
     */
    suspend fun applyCandidate(
        candidate: Config,
        revision: ConfigRevision?,
        source: ApplySource,
        fetchedAtMs: Long = timeProvider.currentTime(),
        fetchedAtElapsedRealtimeMs: Long = timeProvider.elapsedRealtime(),
    ): ApplyResult {
        // Init candidates skip the structural check.
        val reason = if (source == ApplySource.Init) null else structuralRejectCause(candidate)
        // A structural reject never reaches apply: no generation is used and no snapshot is
        // published.
        if (reason != null) {
            logger.w("Config from ${source.wireName} rejected ($reason); keeping the current config")
            if (inSessionConfigApplyEnabled) {
                telemetry.onCandidateRejected(source, reason)
            }
            return ApplyResult.Rejected(reason)
        }
        return apply(candidate, revision, source, fetchedAtMs, fetchedAtElapsedRealtimeMs)
    }

    /** Reports every pending outcome whose generation is at most [generation]. */
    fun reportAppliedThrough(generation: Int) {
        val fired = synchronized(pendingApplied) {
            buildList {
                // Example: with pending generations 2, 3 and 5, generation 3 fires 2 and 3 and
                // leaves 5 queued.
                while (pendingApplied.firstOrNull().let { it != null && it.snapshot.generation <= generation }) {
                    add(pendingApplied.removeFirst())
                }
            }
        }
        // Outside the lock.
        for (entry in fired) telemetry.onApplyResult(entry.source, entry.result, entry.snapshot)
    }

    /** Cause for a structurally incomplete candidate, or null if it is complete. */
    private fun structuralRejectCause(candidate: Config): String? = when {
        // Checks run in this order, so only the first missing part is reported.
        candidate.bidders.isEmpty() -> CAUSE_NO_BIDDERS
        candidate.auctionEndpointUrl.isBlank() -> CAUSE_NO_AUCTION_ENDPOINT
        candidate.adUnits.isEmpty() -> CAUSE_NO_AD_UNITS
        else -> null
    }

    /**
     * Orders the candidate against [current]. With revisions on both sides, revisions decide
     * (by version alone when the algorithms differ); otherwise the elapsed-realtime fetch times.
     */
    private fun order(current: ConfigSnapshot, revision: ConfigRevision?, candidateFetchedAtElapsedRealtimeMs: Long): Order {
        // Zero revisions count as absent, which sends the pair to fetch-time ordering.
        val candidateRevision = revision?.takeUnless { it.isZero }
        val currentRevision = current.revision?.takeUnless { it.isZero }
        return when {
            currentRevision != null && candidateRevision != null -> when {
                // With differing algorithms the hashes cannot be compared, so equal versions count
                // as Same even if the hashes differ.
                currentRevision.algorithm != null && candidateRevision.algorithm != null &&
                        currentRevision.algorithm != candidateRevision.algorithm -> when {
                    candidateRevision.version > currentRevision.version -> Order.Newer
                    candidateRevision.version < currentRevision.version -> Order.Older(REASON_OLDER_VERSION)
                    else -> Order.Same
                }
                currentRevision.isBehind(candidateRevision) -> Order.Newer
                // Reached when isBehind says no: a lower version is Older, and anything else, such
                // as a higher version with the same hash, is Same and leads to NoOp.
                candidateRevision.version < currentRevision.version ->
                    Order.Older(REASON_OLDER_VERSION)
                else -> Order.Same
            }

            // Also used when only one side has a revision. The comparison is strict: an equal
            // fetch time is rejected as older_fetch.
            candidateFetchedAtElapsedRealtimeMs > current.fetchedAtElapsedRealtimeMs -> Order.Newer
            else -> Order.Older(REASON_OLDER_FETCH)
        }
    }

    private sealed class Order {
        object Same : Order()

        class Older(val reason: String) : Order()

        object Newer : Order()
    }

    companion object {

        /** [ApplyResult.Rejected] reasons. */
        const val REASON_OLDER_VERSION = "older_version"
        const val REASON_OLDER_FETCH = "older_fetch"

        /** Structural reject causes reported by [applyCandidate]. */
        const val CAUSE_NO_BIDDERS = "no_bidders"
        const val CAUSE_NO_AUCTION_ENDPOINT = "no_auction_endpoint"
        const val CAUSE_NO_AD_UNITS = "no_ad_units"

        /** Reject reason for post-init applies once apply has been stopped. */
        const val REASON_APPLY_STOPPED = "apply_stopped"
    }
}
