/*
 * Wraps one Long p in its own type, unboxed in most uses.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline internal value class AdvStartLoadV(val p: Long)
