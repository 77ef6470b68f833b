package io.cloudx.sdk.internal.rustcore.wire

/**
 * Wraps one Long as a distinct type, unboxed where Kotlin allows.
 */
@JvmInline internal value class OrchCreateMediatorV(val p: Long)
