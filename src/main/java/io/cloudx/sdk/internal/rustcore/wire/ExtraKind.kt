package io.cloudx.sdk.internal.rustcore.wire

/**
 * Which value slot of an extra key/value pair is set. Wire value = ordinal.
 */
internal enum class ExtraKind {
    Text, Number, Decimal, Flag, Json,
}

internal val extraKindValues = ExtraKind.values()
