/*
 * Inline wrapper keeping the Long p apart from other Long values.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline internal value class AdapterHealthWV(val p: Long)
