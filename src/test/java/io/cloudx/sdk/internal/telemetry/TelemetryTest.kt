/*
 * Checks that a metric tracked on TelemetryMetricsCollector before any tracker is attached is
 * kept. Once attachTracker runs, it is sent together with a later error event in one POST to the
 * stub backend's /telemetry, authorized with the app key. The unconfined dispatcher starts
 * collector coroutines on the calling thread.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.backend.CloudXBackendStub
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {

    /**
     * JUnit makes a fresh instance per test, so each test gets its own stub, which stop() shuts
     * down.
     */
    private val backend = CloudXBackendStub.start()

    @After
    fun stop() = backend.stop()

    @Test
    fun metricsQueuedBeforeAttachReachTheTelemetryEndpoint() {
        val collector = TelemetryMetricsCollector(scope = CoroutineScope(Dispatchers.Unconfined))
        val error = CloudXErrorCode.SDK_DISABLED.toCloudXError(cause = IllegalStateException("off"))
        collector.track(TelemetryMetric.SdkInit(durationMs = 12, error = error.toTelemetryError()))
        val tracker = MetricsTelemetryTracker("${backend.baseUrl}/telemetry", "cloudx-test-app-key")
        collector.attachTracker(tracker)
        EventTelemetryTracker(tracker).trackError("config signal", null)
        tracker.flushInBackground()

        // single() proves the queued metric and the later event went out in one request.
        val sent = backend.awaitRequests("/telemetry").single()
        assertEquals("Bearer cloudx-test-app-key", sent.headers["authorization"])
        val entries = JSONObject(sent.body).getJSONArray("metrics")
        val metric = entries.getJSONObject(0)
        // The queued metric comes first and keeps its 12 ms duration; the error cause is written
        // as the exception's simple class name and message.
        assertEquals("sdk_init" to 12, metric.getString("name") to metric.getInt("durationMs"))
        assertEquals(101, metric.getJSONObject("error").getInt("code"))
        assertEquals("IllegalStateException: off", metric.getJSONObject("error").getString("cause"))
        assertEquals("error", entries.getJSONObject(1).getString("event"))
    }
}
