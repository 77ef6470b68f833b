package io.cloudx.sdk.internal.rustcore.wire

/**
 * The cache event a cache metric reports. Wire value = ordinal.
 */
internal enum class CacheMetricKind {
    Created, Committed, ExpiredUnused,
}

internal val cacheMetricKindValues = CacheMetricKind.values()
