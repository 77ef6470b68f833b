package io.cloudx.sdk.internal.rustcore.wire

/**
 * Why an ad view releases its ad wrapper. Wire value = ordinal.
 */
internal enum class AdvRelease {
    Destroyed, Replaced,
}

internal val advReleaseValues = AdvRelease.values()
