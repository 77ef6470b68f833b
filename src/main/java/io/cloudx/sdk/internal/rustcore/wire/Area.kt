package io.cloudx.sdk.internal.rustcore.wire

/**
 * An SDK area the core can own; the entries follow the order of their switch fields. Wire value = ordinal.
 */
internal enum class Area {
    Auction, Cache, Telemetry, Consent, Policy, Native, Orchestrator, AdView,
}

internal val areaValues = Area.values()
