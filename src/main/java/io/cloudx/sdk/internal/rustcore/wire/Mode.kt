package io.cloudx.sdk.internal.rustcore.wire

/**
 * Who runs an [Area]: On hands it to the core, Off keeps it on the host. Wire value = ordinal.
 */
internal enum class Mode {
    Off, On,
}

internal val modeValues = Mode.values()
