package io.cloudx.sdk.internal.initialization

import kotlin.math.roundToLong
import kotlin.random.Random

/**
 * Exponential schedule for retrying a failed SDK init, keyed by the failure number (0-based).
 *  i=0  →   2s
 *  i=1  →   2s
 *  i=2  →   2s
 *  i=3  →   5s
 *  i=4  →  10s
 *  i=5  →  20s
 *  i=6  →  40s
 *  i=7+ →  60s  (cap)
 * Each delay is scaled by ±[JITTER].
 */
internal object InitRetrySchedule {
    private val delaysMs = longArrayOf(2_000, 2_000, 2_000, 5_000, 10_000, 20_000, 40_000)
    private const val MAX_DELAY_MS = 60_000L
    const val JITTER = 0.2

    /** Upper bound for a server-directed Retry-After delay. */
    const val MAX_RETRY_AFTER_MS = 5 * 60_000L

    /**
     * getOrElse also covers negative indexes, so any index outside 0..6 gets the 60 s cap.
     */
    fun baseDelayMs(failureIndex: Int): Long =
        delaysMs.getOrElse(failureIndex) { MAX_DELAY_MS }

    /**
     * The multiplier lies in [0.8, 1.2) because nextDouble is below 1. For example, index 3 gives
     * 4000 ms with random 0 and 5000 ms with random 0.5. At the cap, jitter can reach just under
     * 72000 ms, so the result can exceed MAX_DELAY_MS.
     */
    fun delayMs(failureIndex: Int, random: () -> Double = { Random.nextDouble() }): Long =
        (baseDelayMs(failureIndex) * (random() * (2 * JITTER) + (1 - JITTER))).roundToLong()
}
