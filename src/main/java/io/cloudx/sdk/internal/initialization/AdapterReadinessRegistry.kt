/*
 * Tracks each network's adapter initialization as started and then concluded, either Ready or
 * Failed, and lets suspending callers wait for that conclusion. markStarted records the network
 * and bumps revision; markReady and markFailed go through conclude, which keeps only the first
 * outcome, completes the network's latch for awaitInitConcluded, calls the ready listener for
 * Ready, and bumps revision. All collections are concurrent, so calls may come from several
 * threads.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Per-network adapter init state plus a revision signal. Exposes suspending read APIs.
 */
class AdapterReadinessRegistry {

    private val logger: CloudXLogger = CXLogger.forComponent("AdapterReadinessRegistry")

    private enum class Readiness { Ready, Failed }

    /**
     * A network present here counts as concluded even if markStarted was never called for it.
     */
    private val states = ConcurrentHashMap<AdNetwork, Readiness>()
    /**
     * Never cleared, so a concluded network also stays here.
     */
    private val started = Collections.newSetFromMap(ConcurrentHashMap<AdNetwork, Boolean>())
    /**
     * getOrPut on a ConcurrentMap is atomic, so a waiter and conclude always share one deferred
     * per network.
     */
    private val latches = ConcurrentHashMap<AdNetwork, CompletableDeferred<Unit>>()

    /** Incremented on start/conclude. */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /**
     * Only one listener is held and each set replaces it; networks that concluded Ready before it
     * was set are not replayed.
     */
    @Volatile private var onReady: ((AdNetwork) -> Unit)? = null
    fun setOnReadyListener(listener: (AdNetwork) -> Unit) { onReady = listener }

    // --- State transitions ---

    fun markStarted(network: AdNetwork) {
        started.add(network)
        // Bumped on every call, including repeated calls for the same network.
        _revision.update { it + 1 }
    }

    fun markReady(network: AdNetwork) = conclude(network, Readiness.Ready)
    fun markFailed(network: AdNetwork) = conclude(network, Readiness.Failed)

    // --- Suspending read APIs ---

    /** Returns immediately if already concluded or never started. Suspends otherwise. */
    suspend fun awaitInitConcluded(network: AdNetwork) {
        if (states.containsKey(network)) return
        if (!isStarted(network)) return
        // Suspends until markReady or markFailed; a network started but never concluded keeps the
        // caller suspended.
        latchFor(network).await()
    }

    fun isReady(network: AdNetwork): Boolean = states[network] == Readiness.Ready

    fun isFailed(network: AdNetwork): Boolean = states[network] == Readiness.Failed

    fun isStarted(network: AdNetwork): Boolean = started.contains(network)

    /** For a network not yet concluded: `Initializing` if started, `NotStarted` otherwise. */
    fun statusOf(network: AdNetwork): AdapterInitStatus = when (states[network]) {
        Readiness.Ready -> AdapterInitStatus.Ready
        Readiness.Failed -> AdapterInitStatus.Failed
        null -> if (isStarted(network)) AdapterInitStatus.Initializing
                else AdapterInitStatus.NotStarted
    }

    /**
     * Example: started {A, B} and states {A: Ready} give {B}; a new set is returned each call.
     */
    fun inProgress(): Set<AdNetwork> =
        started.filterNotTo(mutableSetOf()) { it in states.keys }

    // --- Internal ---

    private fun conclude(network: AdNetwork, readiness: Readiness) {
        // The first markReady or markFailed wins; later calls, even with the other outcome, change
        // nothing.
        if (states.putIfAbsent(network, readiness) != null) return // already concluded

        latchFor(network).complete(Unit)

        if (readiness == Readiness.Ready) notifyReady(network)
        _revision.update { it + 1 }
    }

    private fun latchFor(network: AdNetwork): CompletableDeferred<Unit> {
        return latches.getOrPut(network) { CompletableDeferred() }
    }

    private fun notifyReady(network: AdNetwork) {
        try {
            // Listener exceptions are logged and swallowed so revision is still bumped.
            onReady?.invoke(network)
        } catch (t: Throwable) {
            logger.e("Ready listener failed for $network", t)
        }
    }
}
