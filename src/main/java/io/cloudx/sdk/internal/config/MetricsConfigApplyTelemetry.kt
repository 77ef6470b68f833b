/*
 * Each apply attempt becomes one ConfigApplied metric, plus a ConfigDrift metric when an applied
 * diff reports cold-changed paths. A rejected candidate becomes one ConfigCandidateRejected
 * metric. No state is kept between calls.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/** Forwards [ConfigApplyTelemetry] events to a [MetricsTelemetryTracker]. */
internal class MetricsConfigApplyTelemetry(
    private val tracker: MetricsTelemetryTracker,
) : ConfigApplyTelemetry {

    override fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot) {
        // Only an Applied result carries a diff; for any other result the hot and cold lists fall
        // back to empty, so drift is not tracked.
        val applied = result as? ApplyResult.Applied
        tracker.track(
            TelemetryMetric.ConfigApplied(
                source = source.wireName,
                result = result.wireName,
                generation = snapshot.generation,
                version = snapshot.revision?.version,
                hash = snapshot.revision?.hash,
                hotChanged = applied?.diff?.hotChanged ?: emptyList(),
            ),
        )
        val coldChanged = applied?.diff?.coldChanged ?: emptyList()
        if (coldChanged.isNotEmpty()) {
            tracker.track(TelemetryMetric.ConfigDrift(paths = coldChanged, generation = snapshot.generation))
        }
    }

    override fun onCandidateRejected(source: ApplySource, cause: String) {
        tracker.track(TelemetryMetric.ConfigCandidateRejected(source = source.wireName, cause = cause))
    }
}
