package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/** Sends SDK events (as entries with an `event` name) in the same batches as the measurements. */
class EventTelemetryTracker(private val metrics: MetricsTelemetryTracker) {

    fun trackError(message: String, details: String?) {
        metrics.enqueue(
            JSONObject().put("event", "error")
                .put("message", message)
                .put("details", details)
                .put("ts", System.currentTimeMillis()),
        )
    }
}
