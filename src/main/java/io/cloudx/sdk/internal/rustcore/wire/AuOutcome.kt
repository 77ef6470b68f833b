package io.cloudx.sdk.internal.rustcore.wire

/**
 * The outcome of one bid of an auction. Wire value = ordinal.
 */
internal enum class AuOutcome {
    Win, Loss,
}

internal val auOutcomeValues = AuOutcome.values()
