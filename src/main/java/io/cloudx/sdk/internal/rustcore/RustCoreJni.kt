package io.cloudx.sdk.internal.rustcore

import java.nio.ByteBuffer

/**
 * JNI entry points of the native core library `cloudx_sdk_core` (see [RustNativeLib]), which
 * exports them for this class. A handle of 0 means creation failed.
 */
internal object RustCoreJni {
    @JvmStatic external fun create(configJson: ByteArray?, seed: Long, nowMs: Long, switches: Int): Long

    @JvmStatic external fun applyConfig(h: Long, json: ByteArray): Boolean

    @JvmStatic external fun applyParsed(h: Long, configId: Int): Boolean

    /** Steps [len] bytes of [events]; a negative result is a failure. */
    @JvmStatic external fun stepFlat(h: Long, depth: Int, events: ByteBuffer, len: Int, flags: Int): Long

    @JvmStatic external fun commandBuffer(h: Long, depth: Int): ByteBuffer?

    @JvmStatic external fun commandLength(h: Long, depth: Int): Int

    @JvmStatic external fun destroy(h: Long)

    @JvmStatic external fun tokRelease(refs: LongArray, n: Int)

    @JvmStatic external fun tokHold(ref: Long): Boolean

    /** UTF-8 text of a token ref, or null when the ref is stale. */
    @JvmStatic external fun tokText(ref: Long): ByteArray?
}
