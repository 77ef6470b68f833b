/*
 * Checks that cached bids written by one CachedBidReuse instance are seen by a later one built
 * over the same application, each with its own fixed clock reading. Every instance gets a
 * switchable auto-time flag, the set of started networks as its readiness check, and a metrics
 * list as its sink. start drops bids that are already expired. take holds a fresh bid back until
 * its network has started. A rewound or non-automatic clock discards the bid with its own reason.
 */
package io.cloudx.sdk.internal.ads.cachedbid

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CachedBidReuseTest {

    private val metrics = mutableListOf<TelemetryMetric>()
    private var autoTime = true
    private val started = mutableSetOf<AdNetwork>()

    private fun reuse(nowMs: Long) = CachedBidReuse(
        RuntimeEnvironment.getApplication(),
        object : AutoTimeProvider { override fun isAutoTime() = autoTime },
        { it in started },
        { metrics += it },
        { nowMs },
    )

    /**
     * Saved at 1 000 ms with a 5 000 ms TTL, the bid is valid until 6 000 ms, so at 4 000 ms it is
     * still fresh.
     */
    private fun record(adUnitId: String) = CachedBidRecord(adUnitId, AdNetwork.CloudX, "{}", savedAtWallMs = 1_000, effectiveTtlMs = 5_000)

    @Test
    fun startDiscardsExpiredBidsAndFreshOnesWaitForTheirAdapter() {
        reuse(1_000).apply { save(record("fresh")); save(record("old")) }
        // Overwrites "old" with a save time of -10 000 ms, so it expired at -5 000 ms, well before
        // the later instance's 4 000 ms.
        reuse(1_000).save(record("old").copy(savedAtWallMs = -10_000))

        val later = reuse(4_000)
        later.start()
        assertEquals(listOf(TelemetryMetric.CachedBidDiscarded("old", "expired")), metrics)
        assertSame(CachedBidRead.Missing, later.read("old"))

        // Null while CloudX is not in started; the same take succeeds once the network is added.
        assertNull(later.take("fresh"))
        started += AdNetwork.CloudX
        assertEquals(record("fresh"), later.take("fresh"))
        assertSame(CachedBidRead.Missing, later.read("fresh"))
    }

    @Test
    fun untrustedOrRewoundClockDiscardsTheBid() {
        reuse(1_000).apply { save(record("a")); save(record("b")) }
        // 500 ms is before the 1 000 ms save time, so the clock counts as rewound.
        reuse(500).take("a")
        autoTime = false
        // 2 000 ms is inside the TTL, but with auto time off the clock is untrusted and the bid is
        // discarded anyway.
        reuse(2_000).take("b")
        assertEquals(
            listOf(TelemetryMetric.CachedBidDiscarded("a", "clock_rewound"), TelemetryMetric.CachedBidDiscarded("b", "untrusted_clock")),
            metrics,
        )
    }
}
