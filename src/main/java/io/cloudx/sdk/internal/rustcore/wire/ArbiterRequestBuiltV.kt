/*
 * Gives the Long p a distinct compile-time type; usually a bare Long.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline internal value class ArbiterRequestBuiltV(val p: Long)
