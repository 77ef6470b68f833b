package io.cloudx.sdk.internal.rustcore.wire

/**
 * Why a bid lost. Wire value = ordinal.
 */
internal enum class TelemetryLoss {
    Outbid, Expired, NotShown,
}

internal val telemetryLossValues = TelemetryLoss.values()
