package io.cloudx.sdk.internal.rustcore.wire

/**
 * What an arbiter candidate is: a bid of the auction, or an ad of a mediator. Wire value = ordinal.
 */
internal enum class ArbKind {
    Bid, Mediated,
}

internal val arbKindValues = ArbKind.values()
