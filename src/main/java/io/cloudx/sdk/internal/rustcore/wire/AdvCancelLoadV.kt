/*
 * Wraps one Long in a distinct type, normally without runtime boxing.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline internal value class AdvCancelLoadV(val p: Long)
