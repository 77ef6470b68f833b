package io.cloudx.sdk.internal.rustcore.wire

/**
 * Where a resolved privacy flag came from: nowhere, the publisher's manual setting, or the IAB strings. Wire value = ordinal.
 */
internal enum class PrivacySource {
    Unset, Manual, Iab,
}

internal val privacySourceValues = PrivacySource.values()
