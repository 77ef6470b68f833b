package io.cloudx.sdk.internal.rustcore.wire

/**
 * What delivered an orchestration's ad: the CloudX auction or a mediator. Wire value = ordinal.
 */
internal enum class OrchOrigin {
    Cloudx, Mediator,
}

internal val orchOriginValues = OrchOrigin.values()
