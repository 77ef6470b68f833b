/*
 * Gives a single Long its own type; usually unboxed at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline internal value class AdvDestroyWrapperV(val p: Long)
