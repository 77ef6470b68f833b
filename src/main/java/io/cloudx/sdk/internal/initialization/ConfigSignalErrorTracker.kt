package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker

/**
 * Config signal error tracker: routes errors into [EventTelemetryTracker.trackError] on the
 * tracker fixed at construction.
 */
internal class ConfigSignalErrorTracker(
    private val target: EventTelemetryTracker,
) : (String, String?) -> Unit {
    /**
     * The second argument may be null and is forwarded as is.
     */
    override fun invoke(message: String, details: String?) = target.trackError(message, details)
}
