package io.cloudx.sdk.internal.rustcore.wire

/**
 * Gives one Long its own type, stored as a bare Long unless boxed.
 */
@JvmInline internal value class NatImpressionVerdictV(val p: Long)
