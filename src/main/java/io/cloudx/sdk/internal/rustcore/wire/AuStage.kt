package io.cloudx.sdk.internal.rustcore.wire

/**
 * The auction stage a failure happened in. Wire value = ordinal.
 */
internal enum class AuStage {
    Request, Response, Load,
}

internal val auStageValues = AuStage.values()
