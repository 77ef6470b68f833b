package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import kotlin.time.TimeSource

/**
 * Per-adapter await: waits until the network's init has concluded and translates the
 * elapsed time and failure state into an [AdapterInitOutcome].
 */
internal suspend fun awaitAdapterInitOutcome(
    registry: AdapterReadinessRegistry,
    network: AdNetwork,
): AdapterInitOutcome {
    // Timing starts at the await, so an already concluded init reports about zero milliseconds.
    val t = TimeSource.Monotonic.markNow()
    registry.awaitInitConcluded(network)
    // Failure is read after the await, so it reflects the concluded state.
    return AdapterInitOutcome(
        t.elapsedNow().inWholeMilliseconds,
        registry.isFailed(network),
    )
}
