package io.cloudx.sdk.internal.rustcore.wire

/**
 * Why an orchestration candidate is destroyed. Wire value = ordinal.
 */
internal enum class OrchRelease {
    Lost, Expired, Cancelled,
}

internal val orchReleaseValues = OrchRelease.values()
