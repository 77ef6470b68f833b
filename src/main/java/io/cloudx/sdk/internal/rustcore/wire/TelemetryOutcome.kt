package io.cloudx.sdk.internal.rustcore.wire

/**
 * The outcome a telemetry record reports. Wire value = ordinal.
 */
internal enum class TelemetryOutcome {
    Success, Failure,
}

internal val telemetryOutcomeValues = TelemetryOutcome.values()
