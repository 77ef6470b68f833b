package io.cloudx.sdk.internal.rustcore.wire

/**
 * Why an ad view rejects a load. Wire value = ordinal.
 */
internal enum class AdvReject {
    Destroyed, LoadInFlight,
}

internal val advRejectValues = AdvReject.values()
