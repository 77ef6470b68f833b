package io.cloudx.sdk.internal.initialization

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits between init attempts: the [delayMs] of the failure count (0-based), or a longer
 * server-directed Retry-After (capped at [InitRetrySchedule.MAX_RETRY_AFTER_MS]). A trigger from
 * [triggers] or [retryNow] ends the wait at once.
 */
internal class RetryBackoff(
    private val triggers: RetryTriggers,
    private val delayMs: (Int) -> Long,
) {
    private var failures = 0
    private val wake = Channel<Unit>(Channel.CONFLATED)

    init {
        triggers.start { retryNow() }
    }

    suspend fun awaitNextAttempt(retryAfterMs: Long) {
        val waitMs = maxOf(delayMs(failures++), retryAfterMs.coerceAtMost(InitRetrySchedule.MAX_RETRY_AFTER_MS))
        // A wake-up sent since the last wait (also while the failed attempt ran) ends this one at
        // once; wake-ups that pile up during the wait are dropped with it.
        withTimeoutOrNull(waitMs) { wake.receive() }
        wake.tryReceive()
    }

    fun retryNow() {
        wake.trySend(Unit)
    }

    fun stop() {
        triggers.stop()
    }
}
