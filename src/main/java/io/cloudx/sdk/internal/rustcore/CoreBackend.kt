package io.cloudx.sdk.internal.rustcore

import java.nio.ByteBuffer

/** The core instance a [CoreEngine] steps; [NativeCoreBackend] is the JNI one. */
internal interface CoreBackend {
    fun applyConfig(configJson: ByteArray): Boolean

    fun applyParsed(configId: Int): Boolean

    /** Steps [len] bytes of [events] at [depth]; a negative result is a failure (see StepResult). */
    fun stepFlat(depth: Int, events: ByteBuffer, len: Int, flags: Int): Long

    /** The command bytes of the last step at [depth]. */
    fun commandBuffer(depth: Int): ByteBuffer

    fun commandLength(depth: Int): Int

    fun destroy()
}
