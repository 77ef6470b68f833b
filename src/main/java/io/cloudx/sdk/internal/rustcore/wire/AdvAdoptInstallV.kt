/*
 * Gives one Long a distinct type, usually stored as bare Long.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline internal value class AdvAdoptInstallV(val p: Long)
