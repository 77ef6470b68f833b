package io.cloudx.sdk.internal.rustcore.wire

/**
 * Where an expired ad was found. Wire value = ordinal.
 */
internal enum class ExpirySource {
    Cache, Show,
}

internal val expirySourceValues = ExpirySource.values()
