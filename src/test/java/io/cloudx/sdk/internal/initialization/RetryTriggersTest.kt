/*
 * Plain JVM tests, without Robolectric, for the inputs that decide when init is retried.
 * NetworkChangeFilter fires on a new default network or a move to validated. ForegroundFilter
 * ignores ON_START replayed during registration. InitRetrySchedule turns an attempt number and a
 * random value into a delay.
 */
package io.cloudx.sdk.internal.initialization

import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RetryTriggersTest {

    @Test
    fun onlyANewDefaultNetworkOrItsRecoveryTriggers() {
        // The filter starts with "wifi" as the default network, not yet validated.
        val filter = NetworkChangeFilter("wifi", initialValidated = false)
        assertFalse("the registration replay of the current network", filter.onAvailable("wifi"))
        assertFalse("another network validating", filter.onCapabilitiesChanged("cell", true))
        assertTrue("the default network recovering", filter.onCapabilitiesChanged("wifi", true))
        // Once validated, a repeat report of validation is not a new edge.
        assertFalse("still validated", filter.onCapabilitiesChanged("wifi", true))

        filter.onLost("wifi")
        assertTrue(filter.onAvailable("cell"))
        // After wifi is lost, the arrival of cell triggers; its earlier validation state was
        // unknown, so its first validated report is not a recovery.
        assertFalse("unknown before, so no recovery edge", filter.onCapabilitiesChanged("cell", true))
    }

    @Test
    fun replayedForegroundEventsDoNotTrigger() {
        val filter = ForegroundFilter()
        val seen = mutableListOf<Boolean>()
        // The ON_START delivered inside registering counts as a replay and gives false; afterwards
        // ON_START gives true and ON_STOP false.
        filter.registering { seen += filter.isTrigger(Lifecycle.Event.ON_START) }
        seen += filter.isTrigger(Lifecycle.Event.ON_START)
        seen += filter.isTrigger(Lifecycle.Event.ON_STOP)
        assertEquals(listOf(false, true, false), seen)
    }

    @Test
    fun retryDelaysFollowTheScheduleWithinTheirJitter() {
        // The random source is a lambda: attempt 0 with 0.0 gives 1600 ms, attempt 3 with 0.5
        // gives 5000 ms, and attempt 20 with 0.5 gives 60000 ms.
        assertEquals(1_600L, InitRetrySchedule.delayMs(0) { 0.0 })
        assertEquals(5_000L, InitRetrySchedule.delayMs(3) { 0.5 })
        assertEquals(60_000L, InitRetrySchedule.delayMs(20) { 0.5 })
    }
}
