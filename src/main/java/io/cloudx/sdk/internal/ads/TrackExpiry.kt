package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * Adapts [MetricsTelemetryTracker.track] to a single-argument metric callback.
 */
internal fun trackExpiry(tracker: MetricsTelemetryTracker): (TelemetryMetric) -> Unit {
  // Each metric goes to the tracker unchanged, one call per metric.
  return { metric -> tracker.track(metric) }
}
