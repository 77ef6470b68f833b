package io.cloudx.sdk.internal.rustcore.wire

/**
 * Why a fill was destroyed. Wire value = ordinal.
 */
internal enum class DestroyReason {
    Publisher, Expired, Replaced,
}

internal val destroyReasonValues = DestroyReason.values()
