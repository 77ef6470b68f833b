/*
 * Gives one Long its own compile-time type, usually stored unboxed.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline internal value class AdaptiveWV(val p: Long)
