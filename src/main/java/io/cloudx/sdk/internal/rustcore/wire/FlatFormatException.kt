package io.cloudx.sdk.internal.rustcore.wire

/** Turns on the decoder's index and handle checks and the engine's re-entry tripwire. */
internal const val FLAT_CHECKS = true

/** Bytes from the core that do not decode; the engine dies on it. */
internal class FlatFormatException(message: String) : Exception(message)
