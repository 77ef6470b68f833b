/*
 * Gives one Long its own type, usually stored unboxed at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline internal value class AdvMetricV(val p: Long)
