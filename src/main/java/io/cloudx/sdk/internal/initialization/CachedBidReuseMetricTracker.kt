package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * Cached bid reuse metric tracker: records each metric into the [MetricsTelemetryTracker]
 * fixed at construction, with default live fields.
 */
internal class CachedBidReuseMetricTracker(
    private val target: MetricsTelemetryTracker,
) : (TelemetryMetric) -> Unit {
    /**
     * Forwards each metric as received; this wrapper adds nothing to it.
     */
    override fun invoke(metric: TelemetryMetric) = target.track(metric)
}
