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

    /** An ad's or a bid's [event] (e.g. "bid_win", "impression") with its [fields]; null fields are left out. */
    fun trackAdEvent(event: String, fields: Map<String, Any?>) {
        metrics.enqueue(JSONObject(fields.filterValues { it != null }).put("event", event).put("ts", System.currentTimeMillis()))
    }
}
