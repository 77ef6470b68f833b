/*
 * Wraps one Long as a distinct type, unboxed where Kotlin allows.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline internal value class MetricGatesWV(val p: Long)
