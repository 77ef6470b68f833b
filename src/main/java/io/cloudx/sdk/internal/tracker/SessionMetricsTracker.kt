/*
 * Counts loads, impressions and clicks in AtomicIntegers, so increments from any thread are not
 * lost. toJson reads each counter separately, so a snapshot taken during updates can mix values
 * from before and after an increment.
 */
package io.cloudx.sdk.internal.tracker

import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/** Counts the session's loads, impressions and clicks; each bid request reports them. */
internal class SessionMetricsTracker {
    private val loads = AtomicInteger()
    private val impressions = AtomicInteger()
    private val clicks = AtomicInteger()

    fun trackLoad() {
        loads.incrementAndGet()
    }

    fun trackImpression() {
        impressions.incrementAndGet()
    }

    fun trackClick() {
        clicks.incrementAndGet()
    }

    fun toJson(): JSONObject =
        JSONObject().put("loads", loads.get()).put("impressions", impressions.get()).put("clicks", clicks.get())
}
