/*
 * Wraps one native core handle, where zero means destroyed. After destroy, applyConfig and
 * applyParsed return false and stepFlat returns -1 without calling native code. create returns
 * null when the library does not load, when linking fails, or when the native side returns a zero
 * handle.
 */
package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.rustcore.wire.FlatFormatException
import java.nio.ByteBuffer

/**
 * [CoreBackend] over the JNI entry points; construction yields null when the native library is
 * unavailable.
 */
internal class NativeCoreBackend private constructor(private var handle: Long) : CoreBackend {
    override fun applyConfig(configJson: ByteArray): Boolean = handle != 0L && RustCoreJni.applyConfig(handle, configJson)

    override fun applyParsed(configId: Int): Boolean = handle != 0L && RustCoreJni.applyParsed(handle, configId)

    override fun stepFlat(depth: Int, events: ByteBuffer, len: Int, flags: Int): Long = when {
        handle == 0L -> -1L
        else -> RustCoreJni.stepFlat(handle, depth, events, len, flags)
    }

    /**
     * A null buffer from the native side is raised as FlatFormatException naming the depth.
     */
    override fun commandBuffer(depth: Int): ByteBuffer =
        RustCoreJni.commandBuffer(handle, depth)
            ?: throw FlatFormatException("no command buffer at $depth")

    override fun commandLength(depth: Int): Int = RustCoreJni.commandLength(handle, depth)

    override fun destroy() {
        // The handle is zeroed before release, so a second destroy call skips the native call.
        val old = handle
        handle = 0L
        if (old != 0L) RustCoreJni.destroy(old)
    }

    companion object {
        fun create(configJson: ByteArray?, seed: Long, nowMs: Long, switches: Int): NativeCoreBackend? {
            if (!RustNativeLib.load()) return null
            return try {
                val h = RustCoreJni.create(configJson, seed, nowMs, switches)
                if (h != 0L) NativeCoreBackend(h) else null
            } catch (_: UnsatisfiedLinkError) {
                null
            }
        }
    }
}
