package io.cloudx.sdk.internal.rustcore.wire

/**
 * Why an ad view's refresh is paused. Wire value = ordinal.
 */
internal enum class AdvPauseReason {
    Hidden, Background,
}

internal val advPauseReasonValues = AdvPauseReason.values()
