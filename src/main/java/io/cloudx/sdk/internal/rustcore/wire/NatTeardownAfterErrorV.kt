package io.cloudx.sdk.internal.rustcore.wire

/**
 * A separate type over a single Long, inlined where Kotlin can.
 */
@JvmInline internal value class NatTeardownAfterErrorV(val p: Long)
