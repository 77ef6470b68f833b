package io.cloudx.sdk.internal.rustcore.wire

/**
 * What created a fill. Wire value = ordinal.
 */
internal enum class FillSource {
    Load, Preload,
}

internal val fillSourceValues = FillSource.values()
